/*
 * Backs a settings list of a user's profile fields: each row shows a field's title and current
 * value from one shared UserInfo, and tapping the value opens an editor. The rows come from
 * UserInfo's field list, and each field key decides which label and which value getter a row uses.
 * Tapping opens a SpinnerDialog for gender, generation and shop, or an EditTextDialog for the
 * rest, with a length limit and input type chosen per field. Either dialog writes the result back
 * into the same UserInfo values and then hands the whole UserInfo to the registered
 * OnRegisterListener.
 */
package jp.co.melsalor.salonapps.adapter;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.model.UserInfo;
import jp.co.melsalor.salonapps.view.EditTextDialog;
import jp.co.melsalor.salonapps.view.SpinnerDialog;

/**
 * One adapter instance is the click listener for every row's value view; it tells rows apart by
 * the String[] tag that getView attaches to each value view.
 */
public class SettingUserInfoAdapter extends BaseAdapter implements View.OnClickListener {

    public interface OnRegisterListener {
        /**
         * Called after a dialog has changed a value. It receives the adapter's own UserInfo
         * instance, already updated.
         */
        void onRegister(UserInfo info);
    }

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Shared with the caller and changed in place by the dialog callbacks. getCount, getView and
     * onClick all read its field list, values and shop list without null checks.
     */
    private UserInfo mInfo;

    /**
     * Optional; every call site checks for null before calling it.
     */
    private OnRegisterListener mListener;

    public SettingUserInfoAdapter(Context context, UserInfo info) {

        mContext = context;
        mInfo = info;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // One row per entry in the field list. Keys that getView does not recognize still count
        // here; their rows are laid out but hidden.
        return mInfo.getFields().size();
    }

    @Override
    public Object getItem(int position) {
        return mInfo.getFields().get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        ViewHolder holder;
        // Reuses a recycled row and its cached views when the list supplies one; otherwise
        // inflates a new row and stores its holder as the row's tag.
        if (convertView == null) {

            view = mInflater.inflate(R.layout.row_setting_user_info, null);
            holder = new ViewHolder();
            holder.divider = view.findViewById(R.id.divider);
            holder.title = view.findViewById(R.id.title);
            holder.content = view.findViewById(R.id.content);
            view.setTag(holder);
        } else {

            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // The field list decides row order, while a single values object holds the data for every
        // field.
        UserInfo.Field field = mInfo.getFields().get(position);
        UserInfo.Value value = mInfo.getValues();

        // [0]: field key, [1]: dialog title
        String[] tag = new String[3];
        tag[0] = field.getField();
        // a recycled row may have been hidden for a field of the else branch below
        view.setVisibility(View.VISIBLE);
        // and may still show another field's value: an empty value shows the placeholder
        holder.content.setText(R.string.fragment_setting_default_text);

        if ("name1".equals(field.getField())) {
            tag[1] = mContext.getString(R.string.fragment_setting_field_1);

            holder.title.setText(R.string.fragment_setting_field_1);
            if (value.getName1() != null && !value.getName1().isEmpty()) {
                holder.content.setText(value.getName1());
            }
        } else if ("name2".equals(field.getField())) {
            tag[1] = mContext.getString(R.string.fragment_setting_field_2);

            holder.title.setText(R.string.fragment_setting_field_2);
            if (value.getName2() != null && !value.getName2().isEmpty()) {
                holder.content.setText(value.getName2());
            }
        } else if ("nick_name".equals(field.getField())) {
            tag[1] = mContext.getString(R.string.fragment_setting_field_3);

            holder.title.setText(R.string.fragment_setting_field_3);
            if (value.getNick_name() != null && !value.getNick_name().isEmpty()) {
                holder.content.setText(value.getNick_name());
            }
        } else if ("zipcode".equals(field.getField())) {
            tag[1] = mContext.getString(R.string.fragment_setting_field_4);

            holder.title.setText(R.string.fragment_setting_field_4);
            if (value.getZipcode() != null && !value.getZipcode().isEmpty()) {
                holder.content.setText(value.getZipcode());
            }
        } else if ("address".equals(field.getField())) {
            tag[1] = mContext.getString(R.string.fragment_setting_field_5);

            holder.title.setText(R.string.fragment_setting_field_5);
            if (value.getAddress() != null && !value.getAddress().isEmpty()) {
                holder.content.setText(value.getAddress());
            }
        } else if ("gender".equals(field.getField())) {
            tag[1] = mContext.getString(R.string.fragment_setting_field_6);

            holder.title.setText(R.string.fragment_setting_field_6);
            // Gender is stored 1-based and 0 means unset. Only 1 and 2 are shown, e.g. gender 2
            // displays genders[1]. Any other value shows the placeholder.
            if (value.getGender() != 0 && value.getGender() < 3) {
                String[] genders = mContext.getResources().getStringArray(R.array.genders);
                holder.content.setText(genders[value.getGender() - 1]);
            }
        } else if ("furigana1".equals(field.getField())) {
            tag[1] = mContext.getString(R.string.fragment_setting_field_8);

            holder.title.setText(R.string.fragment_setting_field_8);
            if (value.getFurigana1() != null && !value.getFurigana1().isEmpty()) {
                holder.content.setText(value.getFurigana1());
            }
        } else if ("furigana2".equals(field.getField())) {
            tag[1] = mContext.getString(R.string.fragment_setting_field_9);

            holder.title.setText(R.string.fragment_setting_field_9);
            if (value.getFurigana2() != null && !value.getFurigana2().isEmpty()) {
                holder.content.setText(value.getFurigana2());
            }
        } else if ("tel".equals(field.getField())) {
            tag[1] = mContext.getString(R.string.fragment_setting_field_10);

            holder.title.setText(R.string.fragment_setting_field_10);
            if (value.getTel() != null && !value.getTel().isEmpty()) {
                holder.content.setText(value.getTel());
            }
        } else if ("generation".equals(field.getField())) {
            tag[1] = mContext.getString(R.string.fragment_setting_field_11);

            holder.title.setText(R.string.fragment_setting_field_11);
            // Generation is stored 1-based, so only 1..11 are shown, e.g. 11 displays
            // generations[10]. 0 and values of 12 or more show the placeholder.
            if (value.getGeneration() != 0 && value.getGeneration() < 12) {
                String[] generations = mContext.getResources().getStringArray(R.array.generations);
                holder.content.setText(generations[value.getGeneration() - 1]);
            }
        } else if ("shop".equals(field.getField())) {
            tag[1] = mContext.getString(R.string.fragment_setting_field_12);

            holder.title.setText(R.string.fragment_setting_field_12);
            // The values hold a shop id, and the label comes from the matching entry in shop_list.
            // With no match, the placeholder stays.
            String shopName = findShopById(value.getShop());
            if (shopName != null) {
                holder.content.setText(shopName);
            }
        } else if ("job".equals(field.getField())) {
            tag[1] = mContext.getString(R.string.fragment_setting_field_13);

            holder.title.setText(R.string.fragment_setting_field_13);
            if (value.getJob() != null && !value.getJob().isEmpty()) {
                holder.content.setText(value.getJob());
            }
        } else if ("mail".equals(field.getField())) {
            tag[1] = mContext.getString(R.string.fragment_setting_field_14);

            holder.title.setText(R.string.fragment_setting_field_14);
            if (value.getMail() != null && !value.getMail().isEmpty()) {
                holder.content.setText(value.getMail());
            }
        } else {

            // A key with no branch above keeps its position but is not drawn, and the tag set
            // below then holds only the key and a null title.
            view.setVisibility(View.GONE);
        }

        // The key and the dialog title travel with the view, so onClick can tell which field was
        // tapped without knowing the row's position.
        holder.content.setTag(tag);
        holder.content.setOnClickListener(this);

        // The divider separates rows, so it is hidden only under the last one; with 13 fields,
        // positions 0 to 11 show it and position 12 does not.
        if (position < mInfo.getFields().size() - 1) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Caches a row's three child views so recycled rows skip findViewById.
     */
    private class ViewHolder {
        View divider;
        TextView title;
        TextView content;
    }

    /**
     * Scans the shop list in order and returns the name of the first shop whose id matches. It
     * returns null when nothing matches or the list is empty, and getView then keeps the
     * placeholder.
     */
    private String findShopById(int id) {

        for (UserInfo.Shop shop : mInfo.getShop_list()) {
            if (shop.getId() == id) {
                return shop.getShop_name();
            }
        }

        return null;
    }

    @Override
    public void onClick(View view) {
        // Set in getView: the first element is the field key and the second is the dialog title.
        final String [] tag = (String[])view.getTag();
        TextView textView = (TextView)view;
        String value = textView.getText().toString();
        // A row that shows the placeholder should open its editor empty rather than pre-filled
        // with the placeholder text.
        if (mContext.getString(R.string.fragment_setting_default_text).equals(value)) {
            value = "";
        }

        // These three fields hold a choice from a list, so they get a picker; every other key gets
        // free text input.
        if ("gender".equals(tag[0]) || "generation".equals(tag[0]) || "shop".equals(tag[0])) {
            List<String> items = null;
            if ("gender".equals(tag[0])) {
                items = Arrays.asList(mContext.getResources().getStringArray(R.array.genders));
            } else if ("generation".equals(tag[0])) {
                items = Arrays.asList(mContext.getResources().getStringArray(R.array.generations));
            } else if ("shop".equals(tag[0])) {
                // Shop names are added in shop_list order, so a picked position is also an index
                // into shop_list.
                items = new ArrayList<>();
                for (UserInfo.Shop shop : mInfo.getShop_list()) {
                    items.add(shop.getShop_name());
                }
            }

            if (items == null) {
                return;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    mContext, android.R.layout.simple_list_item_1, items);

            // The dialog carries the field key as its tag and hands it back to the click callback,
            // which uses it to choose the value to update.
            new SpinnerDialog(mContext)
                    .setTitle(tag[1])
                    .setContentVisibility(false)
                    .setListView(adapter)
                    .setTag(tag[0])
                    .setOnClickListener(new SpinnerDialog.OnClickListener() {
                        @Override
                        public void onClick(Object tag, int position) {
                            // List positions start at 0 while stored gender and generation start
                            // at 1, so picking the first entry stores 1. This matches the minus
                            // one in getView.
                            if ("gender".equals(tag)) {
                                mInfo.getValues().setGender(position + 1);
                                if (mListener != null) {
                                    mListener.onRegister(mInfo);
                                }
                            } else if ("generation".equals(tag)) {
                                mInfo.getValues().setGeneration(position + 1);
                                if (mListener != null) {
                                    mListener.onRegister(mInfo);
                                }
                            } else if ("shop".equals(tag)) {
                                // Stores the shop's id rather than its name; getView turns the id
                                // back into a name with findShopById.
                                UserInfo.Shop shop = mInfo.getShop_list().get(position);
                                mInfo.getValues().setShop(shop.getId());
                                if (mListener != null) {
                                    mListener.onRegister(mInfo);
                                }
                            }
                        }
                    })
                    .show();
        } else {
            // Per-field input settings for the text editor. A key not named in the switch keeps
            // plain text input and an empty hint.
            String hint = "";
            InputFilter[] filters = new InputFilter[1];
            int inputType = InputType.TYPE_CLASS_TEXT;
            switch (tag[0]) {
                case "name1":
                    // LengthFilter caps the text at 20 characters, so typed or pasted input beyond
                    // that is cut off.
                    filters[0] = new InputFilter.LengthFilter(20);
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
                    hint = "姓";
                    break;
                case "name2":
                    filters[0] = new InputFilter.LengthFilter(20);
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
                    hint = "名";
                    break;
                case "furigana1":
                    filters[0] = new InputFilter.LengthFilter(30);
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
                    hint = "セイ";
                    break;
                case "furigana2":
                    filters[0] = new InputFilter.LengthFilter(30);
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
                    hint = "メイ";
                    break;
                case "nick_name":
                    filters[0] = new InputFilter.LengthFilter(30);
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
                    hint = "30文字以内";
                    break;
                // Zip code and phone number accept digits only, capped at 7 and 15 characters.
                case "zipcode":
                    filters[0] = new InputFilter.LengthFilter(7);
                    inputType = InputType.TYPE_CLASS_NUMBER;
                    hint = "ハイフンなし";
                    break;
                case "tel":
                    filters[0] = new InputFilter.LengthFilter(15);
                    inputType = InputType.TYPE_CLASS_NUMBER;
                    hint = "ハイフンなし";
                    break;
                case "mail":
                    filters[0] = new InputFilter.LengthFilter(100);
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                    hint = "半角数字のメール形式";
                    break;
                case "address":
                    filters[0] = new InputFilter.LengthFilter(200);
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS;
                    hint = "200文字以内";
                    break;
                // Job sets no input type, so it keeps the plain text class set above.
                case "job":
                    filters[0] = new InputFilter.LengthFilter(20);
                    hint = "20文字以内";
                    break;
                default:
                    break;
            }

            // The editor starts from the row's current text, or empty when the row showed the
            // placeholder. The positive button passes the edited text back.
            new EditTextDialog(mContext)
                    .setTag(tag[0])
                    .setTitle(tag[1])
                    .setContentVisibility(false)
                    .setDefaultValueForEditText(value)
                    .setInputType(inputType)
                    .setFilter(filters)
                    .setHint(hint)
                    .setNegativeButton("キャンセル", null)
                    .setPositiveButton("登録", new EditTextDialog.OnClickListener() {
                        @Override
                        public void onClick(Object tag, String value) {
                            // The dialog returns the field key as its tag. updateInfo maps the key
                            // to the matching setter before the listener sees the changed
                            // UserInfo.
                            updateInfo(tag.toString(), value);
                            if (mListener != null) {
                                mListener.onRegister(mInfo);
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Writes a text value into the shared values by field key and ignores unknown keys. Gender,
     * generation and shop are set by the picker callback instead. Nothing in this class calls
     * notifyDataSetChanged, so a row shows the new text only when getView runs again.
     */
    private void updateInfo(String field, String value) {
        if ("name1".equals(field)) {

            mInfo.getValues().setName1(value);
        } else if ("name2".equals(field)) {

            mInfo.getValues().setName2(value);
        } else if ("nick_name".equals(field)) {

            mInfo.getValues().setNick_name(value);
        } else if ("zipcode".equals(field)) {

            mInfo.getValues().setZipcode(value);
        } else if ("address".equals(field)) {

            mInfo.getValues().setAddress(value);
        } else if ("furigana1".equals(field)) {

            mInfo.getValues().setFurigana1(value);
        } else if ("furigana2".equals(field)) {

            mInfo.getValues().setFurigana2(value);
        } else if ("tel".equals(field)) {

            mInfo.getValues().setTel(value);
        } else if ("job".equals(field)) {

            mInfo.getValues().setJob(value);
        } else if ("mail".equals(field)) {

            mInfo.getValues().setMail(value);
        }
    }

    /**
     * Replaces any earlier listener. Passing null turns callbacks off, because each call site
     * checks for null.
     */
    public void setOnRegisterListener(OnRegisterListener listener) {
        mListener = listener;
    }
}
