/*
 * Collects a user's profile (name, sex, height, weight, birthday, phone and photo) into one
 * UserInfo object and mirrors each value in its TextView. Each field also has an entry in
 * check_map that a handler flips to true once that field gets a value, and getCheckMap exposes
 * those flags. Name and phone are edited in InputActivity and come back through onActivityResult,
 * while sex, height, weight and birthday use the picker dialogs. The photo goes through a chain of
 * steps: a possible camera-permission request, the image chooser, a possible storage-permission
 * request, then a square oval crop written to a temp file and shown with Glide. The skip label
 * marks the app as no longer first-run, opens MainFragmentActivity and finishes the host activity.
 */
package com.priveren.bp.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qqtheme.framework.picker.DatePicker;
import cn.qqtheme.framework.picker.NumberPicker;
import cn.qqtheme.framework.picker.OptionPicker;
import cn.qqtheme.framework.util.ConvertUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.priveren.bp.AppContext;
import com.priveren.bp.R;
import com.priveren.bp.model.UserInfo;
import com.priveren.bp.photo.ActionSheetDialog;
import com.priveren.bp.ui.InputActivity;
import com.priveren.bp.ui.MainFragmentActivity;
import com.priveren.bp.utils.BPLog;
import com.priveren.bp.utils.Common;
import com.priveren.bp.utils.DateUtil;
import com.priveren.bp.utils.MessageBox;
import com.priveren.bp.view.CircleImageView;
import com.priveren.bp.view.MyDialogInput;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class ProfileFragment extends BaseFragment implements View.OnClickListener {
    private String TAG = ProfileFragment.class.getSimpleName();
    /**
     * Saved in onAttach and cast to Activity by every picker, so the picker methods need the
     * fragment to be attached first.
     */
    private Context mContext;

    @ViewInject(R.id.layout_name)
    private RelativeLayout layout_name;
    @ViewInject(R.id.tv_name)
    private TextView tv_name;

    @ViewInject(R.id.layout_sex)
    private RelativeLayout layout_sex;
    @ViewInject(R.id.tv_sex)
    private TextView tv_sex;

    @ViewInject(R.id.layout_height)
    private RelativeLayout layout_height;
    @ViewInject(R.id.tv_height)
    private TextView tv_height;

    @ViewInject(R.id.layout_weight)
    private RelativeLayout layout_weight;
    @ViewInject(R.id.tv_weight)
    private TextView tv_weight;

    @ViewInject(R.id.layout_birthday)
    private RelativeLayout layout_birthday;
    @ViewInject(R.id.tv_birthday)
    private TextView tv_birthday;

    @ViewInject(R.id.layout_phone)
    private RelativeLayout layout_phone;
    @ViewInject(R.id.tv_phone)
    private TextView tv_phone;

    @ViewInject(R.id.layout_photo)
    private RelativeLayout layout_photo;
    @ViewInject(R.id.profile_image)
    private CircleImageView profile_image;

    @ViewInject(R.id.tv_skip)
    private TextView tv_skip;

    /**
     * These three codes reuse the crop library's own constants, so results started by CropImage
     * helpers arrive here with the values that onActivityResult and onRequestPermissionsResult
     * test for.
     */
    private static final int LOAD_CUSTOM_IMAGE_REQUEST_CODE = CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE;
    private static final int STORAGE_PERMISSION_CODE = CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE;
    private static final int CUSTOM_IMAGE_CROP_REQUEST_CODE = CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE;
    /**
     * These codes select the name and phone branches of onActivityResult.
     */
    private static final int NAME_REQUEST_CODE = AppContext.requestCode_INPUT_NAME;
    private static final int PHONE_REQUEST_CODE = AppContext.requestCode_INPUT_PHONE;

    /**
     * Seed values for the pickers, updated after each pick so a picker reopens at the last choice;
     * for example, the first birthday picker opens at 1950-1-1.
     */
    private int birth_year = 1950;
    private int birth_month = 1;
    private int birth_day = 1;
    private int profile_height = 175;
    private int profile_weight = 60;
    /**
     * Loaded in onCreateView. The picked index is stored as UserInfo.Sex, and array_sex[index] is
     * the label shown.
     */
    private String[] array_sex;

    private UserInfo mUserinfo;
    /**
     * Holds one flag for each of the seven profile fields. All start false in onCreateView, and
     * handlers only ever set them to true. The keys must match the literals used in the handlers
     * exactly, or a new key gets added instead.
     */
    private Map<String, Boolean> check_map = new HashMap<>();

    /**
     * Holds a picked image URI while the storage permission dialog is open, so
     * onRequestPermissionsResult can resume cropping with it.
     */
    private Uri mCropImageUri;
    /**
     * Points to the temp file made for the current crop, so that file can be deleted if cropping
     * is cancelled.
     */
    private Uri mCroppedOutputUri;

    /**
     * The last crop file this fragment produced. It is deleted when a newer crop replaces it.
     */
    private String mUserPhotoNew;
    /**
     * The Photo value that UserInfo held before the most recent successful crop.
     */
    private String mUserPhotoOld;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_profile,container,false);
        // Must run before any view field is used, since it fills in every @ViewInject field from
        // the inflated layout.
        ViewUtils.inject(this, view);

        array_sex = getContext().getResources().getStringArray(R.array.user_info_sex_opt);
        check_map.put("User_Name", false);
        check_map.put("User_Sex", false);
        check_map.put("User_Photo", false);
        check_map.put("User_Height", false);
        check_map.put("User_Weight", false);
        check_map.put("User_Birthday", false);
        check_map.put("User_Phone", false);

        // A new UserInfo is made each time the view is created, so rebuilding the view starts with
        // an empty profile and all flags false.
        mUserinfo = new UserInfo();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns the same instance the handlers mutate, so callers see later edits.
     */
    public UserInfo getUserinfo() {
        return mUserinfo;
    }

    public Map<String, Boolean> getCheckMap() {
        return check_map;
    }

    /**
     * Shows a text dialog prefilled with the current name. OK stores non-empty text in the view,
     * in UserInfo and in the flag; empty text changes nothing. The dialog closes either way.
     */
    public void onNameInputDialog() {
        final MyDialogInput dlg = new MyDialogInput(mContext, getResources().getString(R.string.user_info_name),tv_name.getText().toString());
        dlg.show();
        dlg.EditText_Input.setHint(R.string.user_info_need_input_user_name);
        dlg.EditText_Input.setTextSize(16);
        dlg.buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tmp = dlg.EditText_Input.getText().toString();
                if (!TextUtils.isEmpty(tmp)) {
                    tv_name.setText(tmp);
                    mUserinfo.Name = tmp;
                    check_map.put("User_Name", true);
                }
                dlg.dismiss();
            }
        });
    }

    public void onPhoneInputDialog() {
        final MyDialogInput dlg = new MyDialogInput(mContext, getResources().getString(R.string.user_info_phone),tv_phone.getText().toString());
        dlg.show();
        dlg.EditText_Input.setTextSize(16);
        // Restricts the keyboard to digits, so characters such as '+' or spaces cannot be typed
        // here.
        dlg.EditText_Input.setInputType(InputType.TYPE_CLASS_NUMBER);

        dlg.buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tmp = dlg.EditText_Input.getText().toString();
                if (!TextUtils.isEmpty(tmp)) {
                    tv_phone.setText(tmp);
                    mUserinfo.Phone = tmp;

                    check_map.put("User_Phone", true);
                }
                dlg.dismiss();

            }
        });
    }

    /**
     * The date picker covers 1900-01-01 to 2050-12-31 and opens at the stored birth_* date.
     */
    public void onYearMonthDayPicker(View view) {
        DatePicker picker = new DatePicker((Activity) mContext);
        picker.setCanceledOnTouchOutside(true);
        picker.setTopPadding(ConvertUtils.toPx(mContext, 10));
        picker.setRangeStart(1900, 1, 1);//start date limit
        picker.setRangeEnd(2050, 12, 31);//end date limit
        picker.setOffset(3);
        picker.setTextSize(16);
        picker.setSubmitTextSize(16);
        picker.setCancelTextSize(16);

        picker.setSelectedItem(birth_year, birth_month, birth_day);//initialize Selected Date
        picker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
            @Override
            public void onDatePicked(String year, String month, String day) {
                // The picker returns strings; if it supplies a zero-padded value such as "05",
                // parseInt turns it into 5.
                birth_year = Integer.parseInt(year);
                birth_month = Integer.parseInt(month);
                birth_day = Integer.parseInt(day);
                // The label is unpadded, so 1990, 5, 7 shows as "1990-5-7", while
                // UserInfo.Birthday gets DateUtil's value built from the same three ints.
                String tmp = birth_year + "-" + birth_month + "-" + birth_day;
                tv_birthday.setText(tmp);
                mUserinfo.Birthday = DateUtil.getBirthday(birth_year, birth_month, birth_day);
                check_map.put("User_Birthday", true);
            }
        });

        picker.setOnWheelListener(new DatePicker.OnWheelListener() {
            @Override
            public void onYearWheeled(int index, String year) {

            }

            @Override
            public void onMonthWheeled(int index, String month) {

            }

            @Override
            public void onDayWheeled(int index, String day) {
            }
        });

        picker.show();
    }

    /**
     * Height picker from 100 to 250 in steps of 1, starting at the last picked height (175 at
     * first).
     */
    public void onSelectHeightPicker(View view) {
        NumberPicker picker = new NumberPicker((Activity) mContext);
        picker.setWidth(picker.getScreenWidthPixels());
        picker.setCycleDisable(false);
        picker.setDividerVisible(true);
        picker.setOffset(3);
        picker.setRange(100, 250, 1);//number range
        picker.setSelectedItem(profile_height);
        picker.setLabel(getString(R.string.user_info_height_unit));
        picker.setTextSize(16);
        picker.setSubmitTextSize(16);
        picker.setCancelTextSize(16);

        picker.setOnNumberPickListener(new NumberPicker.OnNumberPickListener() {
            @Override
            public void onNumberPicked(int index, Number item) {
                profile_height = item.intValue();
                // The number is followed directly by the unit string, so picking 180 shows "180"
                // plus the unit resource.
                tv_height.setText(profile_height + getString(R.string.user_info_height_unit));
                mUserinfo.Height = profile_height;
                check_map.put("User_Height", true);
            }
        });
        picker.show();
    }

    /**
     * Weight picker from 10 to 299 in steps of 1, starting at the last picked weight (60 at
     * first).
     */
    public void onSelectWeightPicker(View view) {
        NumberPicker picker = new NumberPicker((Activity) mContext);
        picker.setWidth(picker.getScreenWidthPixels());
        picker.setCycleDisable(false);
        picker.setDividerVisible(true);
        picker.setOffset(3);
        picker.setRange(10, 299, 1);//number range
        picker.setSelectedItem(profile_weight);
        picker.setLabel(getString(R.string.user_info_weight_unit));
        picker.setTextSize(16);
        picker.setSubmitTextSize(16);
        picker.setCancelTextSize(16);

        picker.setOnNumberPickListener(new NumberPicker.OnNumberPickListener() {
            @Override
            public void onNumberPicked(int index, Number item) {
                profile_weight = item.intValue();
                tv_weight.setText(profile_weight + getString(R.string.user_info_weight_unit));
                mUserinfo.Weight = profile_weight;
                check_map.put("User_Weight", true);
            }
        });
        picker.show();
    }

    /**
     * Opens at index 1 each time, whatever the stored sex is. A pick stores the chosen index in
     * UserInfo.Sex.
     */
    public void onSelectSexPicker(View view) {
        OptionPicker picker = new OptionPicker((Activity) mContext, array_sex);
        picker.setCanceledOnTouchOutside(true);
        picker.setDividerRatio(0.0F);
        picker.setDividerVisible(true);
        picker.setSelectedIndex(1);
        picker.setCycleDisable(true);
        picker.setTextSize(16);
        picker.setSubmitTextSize(16);
        picker.setCancelTextSize(16);
        picker.setOnOptionPickListener(new OptionPicker.OnOptionPickListener() {
            @Override
            public void onOptionPicked(int index, String item) {
                boolean sex_changed = false;
                // Compared before overwriting, so the photo is reloaded only when the index
                // actually changes.
                if (mUserinfo.Sex != index) {
                    sex_changed = true;
                }

                tv_sex.setText(array_sex[index]);
                mUserinfo.Sex = index;
                check_map.put("User_Sex", true);

                //change the gender of the picture when the gender is changed
                if (sex_changed) {
                    // Reloads the current Photo so that, if it fails to load, the fallback image
                    // matches the new sex: index 0 uses the female drawable and any other index
                    // uses the male one. Disk caching is off so a rewritten file is not served
                    // stale.
                    Glide.with(getActivity())
                            .load(Uri.parse(mUserinfo.Photo))
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .error(mUserinfo.Sex == 0 ? R.drawable.female : R.drawable.male)
                            .into(profile_image);
                }
            }
        });
        picker.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cropping resumes only if a URI was stashed and the first grant result is GRANTED; any
        // other outcome shows the permission message.
        if (requestCode == STORAGE_PERMISSION_CODE) {
            if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCropImageActivity(mCropImageUri);
            } else {
                MessageBox.show(getActivity(), R.string.cancel_due_to_permission_disable);
            }
        }
        // This is the request code sent with the camera permission request in onClick. The image
        // picker opens once that dialog returns.
        if (requestCode == CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE) {
            CropImage.startPickImageActivity(getActivity(), this);
        }
    }

    /**
     * Routes results by request code: a pick leads to a crop, a crop updates the photo, and the
     * name and phone codes read the "input" extra.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // getPickImageResultUri resolves the returned image whether it came from the camera or a
        // gallery app.
        if (requestCode == LOAD_CUSTOM_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(getActivity(), data);
            // When reading that URI needs storage permission, the URI is stashed and cropping is
            // postponed to onRequestPermissionsResult.
            if (CropImage.isReadExternalStoragePermissionsRequired(getActivity(), imageUri)) {
                mCropImageUri = imageUri;
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
            } else {
                startCropImageActivity(imageUri);
            }
        }
        // This if is separate from the pick check above, and the name and phone branches form an
        // else-if chain with it.
        if (requestCode == CUSTOM_IMAGE_CROP_REQUEST_CODE) {
            // The crop result is read before resultCode is checked, because the error branch needs
            // result.getError().
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                BPLog.d(TAG, "================== Cropping successful, uri= " + result.getUri());
                Glide.with(this)
                        .load(result.getUri())
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .error(mUserinfo.Sex == 0 ? R.drawable.female : R.drawable.male)
                        .into(profile_image);

                // Keeps at most one crop file from this fragment on disk: crop A then crop B
                // deletes A's file.
                if (!TextUtils.isEmpty(mUserPhotoNew)) {
                    BPLog.d(TAG, "==============================re-select image，delete mUserPhotoNew=" + mUserPhotoNew);
                    DeleteFile(mUserPhotoNew);
                }

                // The previous Photo is only recorded here, not deleted.
                mUserPhotoOld = mUserinfo.Photo;
                BPLog.d(TAG, "================== photo changed, mUserPhotoOld=" + mUserPhotoOld);
                mUserinfo.Photo = result.getUri().toString();

                // Photo and mUserPhotoNew both hold the cropped file's URI string, which is later
                // passed to DeleteFile.
                mUserPhotoNew = result.getUri().toString();
                BPLog.d(TAG, "================== photo changed, mUserPhotoNew=" + mUserinfo.Photo);

                check_map.put("User_Photo", true);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // Appends the library's error to the localized failure text.
                MessageBox.show(getActivity(), getResources().getString(R.string.cropping_image_failed) + result.getError());
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Cropping canceled, delete the empty output file
                BPLog.d(TAG, "================== Cropping canceled, delete 0KB size result.getUri(): " + mCroppedOutputUri.toString());
                DeleteFile(mCroppedOutputUri.toString());
            }
        } else if (requestCode == NAME_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // "input" is the same extra key used to send the current text, so InputActivity
                // must return its result under it.
                String tmp = data.getStringExtra("input");
                tv_name.setText(tmp);
                mUserinfo.Name = tmp;
                check_map.put("User_Name", true);
            }
        } else if(requestCode == PHONE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                String tmp = data.getStringExtra("input");
                tv_phone.setText(tmp);
                mUserinfo.Phone = tmp;
                check_map.put("User_Phone", true);
            }
        }
    }

    /**
     * These ids are bound to this method by xUtils, and the same method also implements
     * View.OnClickListener.
     */
    @OnClick({R.id.layout_photo,
            R.id.tv_skip,
            R.id.layout_name,
            R.id.layout_sex,
            R.id.layout_height,
            R.id.layout_weight,
            R.id.layout_birthday,
            R.id.layout_phone})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_photo:
                // When camera permission is needed, it is requested first, and the chooser then
                // opens from onRequestPermissionsResult under the camera request code.
                if (CropImage.isExplicitCameraPermissionRequired(getActivity())) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);
                } else {
                    CropImage.startPickImageActivity(getActivity(), this);
                }
                break;
            case R.id.tv_skip:
                // Records that the first run is over before opening the main screen. Finishing the
                // host activity keeps Back from returning here.
                Common.setIsNotFirstRunApp(getActivity());
                Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                startActivity(intent);
                getActivity().finish();
                break;
            case R.id.layout_name:
                // Opens InputActivity titled with the field name and prefilled with the current
                // text; the result comes back under NAME_REQUEST_CODE.
                Intent it_name = new Intent(getContext(), InputActivity.class);
                it_name.putExtra("title", getResources().getString(R.string.user_info_name));
                it_name.putExtra("input", tv_name.getText().toString());
                startActivityForResult(it_name, NAME_REQUEST_CODE);
                break;
            case R.id.layout_sex:
                onSelectSexPicker(layout_sex);
                break;
            case R.id.layout_height:
                onSelectHeightPicker(layout_height);
                break;
            case R.id.layout_weight:
                onSelectWeightPicker(layout_weight);
                break;
            case R.id.layout_birthday:
                onYearMonthDayPicker(layout_birthday);
                break;
            case R.id.layout_phone:
                // Same flow as the name field, with the phone title and PHONE_REQUEST_CODE.
                Intent it_phone = new Intent(getContext(), InputActivity.class);
                it_phone.putExtra("title", getResources().getString(R.string.user_info_phone));
                it_phone.putExtra("input", tv_phone.getText().toString());
                startActivityForResult(it_phone, PHONE_REQUEST_CODE);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a non-cancelable action sheet titled for photo choice, with take-photo and album
     * items.
     */
    protected void options() {
        ActionSheetDialog mDialog = new ActionSheetDialog(getContext())
                .builder();
        mDialog.setTitle(getContext().getResources().getString(R.string.user_info_photo_choose));
        mDialog.setCancelable(false);
        mDialog.addSheetItem(getContext().getResources().getString(R.string.user_info_take_photo), ActionSheetDialog.SheetItemColor.Blue,
                new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                    }
                })
                .addSheetItem(getContext().getResources().getString(R.string.user_info_choose_from_photo_album), ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                            }
                        }).show();
    }


    /**
     * Makes a uniquely named cropped*.png in the disk cache folder, then starts a 1:1 oval crop
     * that writes there. An IOException is rethrown as a RuntimeException.
     */
    private void startCropImageActivity(Uri imageUri) {
        try {
            // The output URI is kept in a field so the cancel branch of onActivityResult can
            // delete this file.
            mCroppedOutputUri = Uri.fromFile(File.createTempFile("cropped", ".png", getDiskCacheDir(getActivity())));
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temp file for output image", e);
        }
        BPLog.d(TAG, "=========================create a new mCroppedOutputUri =" + mCroppedOutputUri);
        CropImage.activity(imageUri).setAspectRatio(1, 1).setCropShape(CropImageView.CropShape.OVAL).setOutputUri(mCroppedOutputUri).start(getActivity(), this);
    }

    /**
     * Uses the app's external Pictures folder when external storage is mounted or not removable,
     * and otherwise the internal cache folder.
     */
    public File getDiskCacheDir(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable() ? context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) :
                context.getCacheDir();
    }

    /**
     * delete the file the given URI points to
     */
    void DeleteFile(String uri) {
        // Null or empty strings are ignored. File(URI) only accepts file: URIs, such as the
        // Uri.fromFile strings used here, and any exception from parsing or conversion ends the
        // call without deleting anything.
        if (!TextUtils.isEmpty(uri)) {
            try {
                URI builtUri = URI.create(uri);
                File outputFile = new File(builtUri);
                if (outputFile.exists()) {
                    outputFile.delete();
                }
            } catch (Exception e) {

            }
        }
    }
}
