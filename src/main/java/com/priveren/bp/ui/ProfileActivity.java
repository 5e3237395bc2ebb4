/*
 * Runs a screen that creates a new user profile or edits an existing one: name, sex, height,
 * weight, birthday, phone and photo. Every editor (picker, input dialog, InputActivity result or
 * crop result) writes into mUserinfo, marks that field's key in check_map and shows the save
 * button. The photo flow goes from the camera permission request, through the image chooser and an
 * optional storage permission, to cropping into a temp file. The new and old file URIs are kept so
 * that unsaved or replaced files are deleted. Save checks the required keys, then updates or adds
 * the user through the user manager and finishes with RESULT_OK.
 */
package com.priveren.bp.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.RequiresApi;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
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
import com.priveren.bp.utils.BPLog;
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

public class ProfileActivity extends BaseActivity implements View.OnClickListener{

    private String TAG = ProfileActivity.class.getSimpleName();

    @ViewInject(R.id.img_back)
    private ImageButton img_back;
    @ViewInject(R.id.btn_save)
    private TextView btn_save;

    @ViewInject(R.id.layout_photo)
    private RelativeLayout layout_photo;
    @ViewInject(R.id.profile_image)
    private CircleImageView profile_image;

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

    /**
     * These values are the pickers' starting selections. Only the pickers' own callbacks change
     * them, so each picker opens at the last value picked on this screen, or at these values.
     */
    private int birth_year = 1950;
    private int birth_month = 1;
    private int birth_day = 1;
    /**
     * Both values also feed the NumberPicker selections: height opens at 175 and weight at 60
     * until the user picks something.
     */
    private int profile_height = 175;
    private int profile_weight = 60;

    /**
     * Sex labels indexed by UserInfo.Sex; throughout this class index 0 is paired with the female
     * placeholder drawable and any other index with the male one.
     */
    private String[] array_sex;
    /**
     * Read from the "edit" intent extra. It decides whether save calls UpdateUser (deleting the
     * replaced photo) or AddUser.
     */
    private boolean edit = false;
    private UserInfo mUserinfo;
    /**
     * URI string of the latest cropped photo not yet saved. Closing without saving deletes this
     * file, and a successful save clears it first so the saved file survives.
     */
    private String mUserPhotoNew;
    /**
     * URI of the photo the user had before the first crop on this screen. Only the edit-mode save
     * deletes it.
     */
    private String mUserPhotoOld;


    /**
     * Save requires User_Name, User_Sex, User_Height and User_Weight to be true, and fills in a
     * default birthday when User_Birthday is false. User_Photo and User_Phone are recorded, but
     * the save path does not test them.
     */
    private Map<String/* key */, Boolean/* check is ok */> check_map = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        ViewUtils.inject(this);
        array_sex = getResources().getStringArray(R.array.user_info_sex_opt);

        // Save stays hidden until some field changes; every change handler makes it visible again.
        btn_save.setVisibility(View.GONE);

        // A missing extra yields false, so launching without "edit" opens create mode.
        edit = getIntent().getBooleanExtra("edit", false);

        if (!edit) {
            mUserinfo = new UserInfo();

            check_map.put("User_Name", false);
            check_map.put("User_Sex", false);
            check_map.put("User_Photo", false);
            check_map.put("User_Height", false);
            check_map.put("User_Weight", false);
            check_map.put("User_Birthday", false);
            check_map.put("User_Phone", false);
        } else {
            // Edit mode depends on AppContext already holding the user to edit. All keys start
            // true because an existing user is taken to have every field filled.
            mUserinfo = AppContext.getInstance().getCurrentEditUser();

            check_map.put("User_Name", true);
            check_map.put("User_Sex", true);
            check_map.put("User_Photo", true);
            check_map.put("User_Height", true);
            check_map.put("User_Weight", true);
            check_map.put("User_Birthday", true);
            check_map.put("User_Phone", true);

            if (!TextUtils.isEmpty(mUserinfo.Photo)) {
                BPLog.d(TAG, "==============================Userinfo.Photo="+mUserinfo.Photo);
                // Disk caching is off, so each load reads the file at the URI itself. If loading
                // fails, the placeholder follows the user's sex.
                Glide.with(this)
                        .load(Uri.parse(mUserinfo.Photo))
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .error(mUserinfo.Sex == 0 ? R.drawable.female : R.drawable.male)
                        .into(profile_image);
            }
            tv_name.setText(mUserinfo.Name);
            // Only a Sex value below the label count gets a label; a larger value leaves tv_sex as
            // laid out.
            if (mUserinfo.Sex < array_sex.length) {
                tv_sex.setText(array_sex[mUserinfo.Sex]);
            }
            // The stored number is joined to the unit string, e.g. Height 175 shows as 175
            // followed by the height unit.
            tv_height.setText(mUserinfo.Height + getString(R.string.user_info_height_unit));
            tv_weight.setText(mUserinfo.Weight + getString(R.string.user_info_weight_unit));
            tv_birthday.setText(mUserinfo.Birthday);

            tv_phone.setText(mUserinfo.Phone);

        }
    }

    /**
     * Dialog alternative to InputActivity for the name. A blank or whitespace-only entry is
     * ignored, yet the dialog still closes, and a name is only marked filled when it is non-empty.
     */
    public void onNameInputDialog() {
        final MyDialogInput dlg = new MyDialogInput(this, getResources().getString(R.string.user_info_name), tv_name.getText().toString());
        dlg.show();
        dlg.EditText_Input.setHint(R.string.user_info_need_input_user_name);
        dlg.EditText_Input.setTextSize(16);
        dlg.buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = dlg.EditText_Input.getText().toString().trim();
                if (!TextUtils.isEmpty(name)) {
                    tv_name.setText(name);
                    mUserinfo.Name = name;
                    check_map.put("User_Name", true);
                    btn_save.setVisibility(View.VISIBLE);
                }
                dlg.dismiss();
            }
        });
    }

    /**
     * Dialog alternative for the phone, with numeric input. Unlike the name dialog it has no
     * emptiness check, so confirming an empty field clears the phone and still marks it filled.
     */
    public void onPhoneInputDialog() {
        final MyDialogInput dlg = new MyDialogInput(this, getResources().getString(R.string.user_info_phone), tv_phone.getText().toString());
        dlg.show();
        dlg.EditText_Input.setTextSize(16);
        dlg.EditText_Input.setInputType(InputType.TYPE_CLASS_NUMBER);
        dlg.buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = dlg.EditText_Input.getText().toString().trim();
                tv_phone.setText(phone);
                mUserinfo.Phone = phone;
                check_map.put("User_Phone", true);
                btn_save.setVisibility(View.VISIBLE);
                dlg.dismiss();
            }
        });
    }

    /**
     * Shows a date wheel limited to 1900-01-01 through 2050-12-31, opening at
     * birth_year/birth_month/birth_day, which start at 1950-1-1.
     */
    public void onYearMonthDayPicker(View view) {
        DatePicker picker = new DatePicker(this);
        picker.setCanceledOnTouchOutside(true);
        picker.setTopPadding(ConvertUtils.toPx(this, 10));
        picker.setRangeStart(1900, 1, 1);
        picker.setRangeEnd(2050, 12, 31);
        picker.setOffset(3);
        picker.setTextSize(16);
        picker.setSubmitTextSize(16);
        picker.setCancelTextSize(16);

        picker.setSelectedItem(birth_year, birth_month, birth_day);
        picker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
            @Override
            public void onDatePicked(String year, String month, String day) {
                // The picker hands back strings, parsed here to ints. Picking 1990, 03, 05 gives
                // 1990, 3, 5, so the label reads "1990-3-5" without zero padding. The stored
                // Birthday is whatever DateUtil.getBirthday formats from those ints.
                birth_year = Integer.parseInt(year);
                birth_month = Integer.parseInt(month);
                birth_day = Integer.parseInt(day);
                String value = birth_year + "-" + birth_month + "-" + birth_day;
                tv_birthday.setText(value);

                mUserinfo.Birthday = DateUtil.getBirthday(birth_year, birth_month, birth_day);
                check_map.put("User_Birthday", true);
                btn_save.setVisibility(View.VISIBLE);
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
     * Height wheel over 100..250 in steps of 1, opening at profile_height. The picked Number is
     * stored as an int in both profile_height and mUserinfo.Height.
     */
    public void onSelectHeightPicker(View view) {
        NumberPicker picker = new NumberPicker(this);
        picker.setWidth(picker.getScreenWidthPixels());
        picker.setCycleDisable(false);
        picker.setDividerVisible(true);
        picker.setOffset(3);
        picker.setRange(100, 250, 1);//数字范围
        picker.setSelectedItem(profile_height);
        picker.setLabel(getString(R.string.user_info_height_unit));
        picker.setTextSize(16);
        picker.setSubmitTextSize(16);
        picker.setCancelTextSize(16);
        picker.setOnNumberPickListener(new NumberPicker.OnNumberPickListener() {
            @Override
            public void onNumberPicked(int index, Number item) {
                profile_height = item.intValue();
                tv_height.setText(profile_height + getString(R.string.user_info_height_unit));
                mUserinfo.Height = profile_height;
                check_map.put("User_Height", true);
                btn_save.setVisibility(View.VISIBLE);
            }
        });
        picker.show();
    }

    /**
     * Weight wheel over 10..299 in steps of 1, opening at profile_weight. The picked value goes
     * into both the field and mUserinfo.Weight.
     */
    public void onSelectWeightPicker(View view) {
        NumberPicker picker = new NumberPicker(this);
        picker.setWidth(picker.getScreenWidthPixels());
        picker.setCycleDisable(false);
        picker.setDividerVisible(true);
        picker.setOffset(3);
        picker.setRange(10, 299, 1);//数字范围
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
                btn_save.setVisibility(View.VISIBLE);
            }
        });
        picker.show();
    }

    /**
     * Sex option wheel built from array_sex. It preselects the user's current Sex when that is a
     * valid index, otherwise index 1.
     */
    public void onSelectSexPicker(View view) {
        OptionPicker picker = new OptionPicker(this, array_sex);
        picker.setCanceledOnTouchOutside(true);
        picker.setDividerRatio(0.0f);
        picker.setDividerVisible(true);
        if (mUserinfo.Sex < array_sex.length) {
            picker.setSelectedIndex(mUserinfo.Sex);
        } else {
            picker.setSelectedIndex(1);
        }
        picker.setCycleDisable(true);
        picker.setTextSize(16);
        picker.setSubmitTextSize(16);
        picker.setCancelTextSize(16);
        picker.setOnOptionPickListener(new OptionPicker.OnOptionPickListener() {
            @Override
            public void onOptionPicked(int index, String item) {

                // Computed before Sex is overwritten below; after the assignment the comparison
                // would always be false.
                boolean bChanged = mUserinfo.Sex != index;

                tv_sex.setText(array_sex[index]);
                mUserinfo.Sex = index;
                check_map.put("User_Sex", true);
                btn_save.setVisibility(View.VISIBLE);
                // if sex changed , change the photo
                if (bChanged) {

                    // Reloading the photo lets the error placeholder switch to the new sex's
                    // drawable when the photo URI cannot be loaded.
                    Glide.with(ProfileActivity.this)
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
    public void onBackPressed() {
        CheckAndCloseActivity();
    }
    /**
     * Sets RESULT_OK even though nothing is saved. A non-empty mUserPhotoNew here means a crop was
     * made but never saved, so its file is deleted before finishing.
     */
    void CheckAndCloseActivity() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        if (!TextUtils.isEmpty(mUserPhotoNew)) {
            BPLog.d(TAG, "==============================not saved，delete mUserPhotoNew="+mUserPhotoNew);
            DeleteFile(mUserPhotoNew);
        }
        finish();
    }
    /**
     * RequiresApi M because this method calls Activity.requestPermissions, which exists from API
     * 23.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @OnClick({R.id.img_back, R.id.btn_save, R.id.layout_photo, R.id.layout_name, R.id.layout_sex, R.id.layout_height, R.id.layout_weight, R.id.layout_birthday, R.id.layout_phone})
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.img_back:
                CheckAndCloseActivity();
                break;
            case R.id.btn_save:
                // check if edited all information
                if (!check_map.get("User_Name")) {
                    // The checks run in a fixed order: name, sex, height, weight. The first
                    // missing field shows its message, and break leaves the switch without saving
                    // or finishing.
                    MessageBox.show(this, R.string.user_info_need_input_user_name);
                    break;
                }
                if (!check_map.get("User_Sex")) {
                    MessageBox.show(this, R.string.user_info_need_choose_user_sex);
                    break;
                }
                if (!check_map.get("User_Height")) {
                    MessageBox.show(this, R.string.user_info_need_choose_user_height);
                    break;
                }
                if (!check_map.get("User_Weight")) {
                    MessageBox.show(this, R.string.user_info_need_choose_user_weight);
                    break;
                }
                if (!check_map.get("User_Birthday")) {
                    // An unpicked birthday is saved as 1950-01-01, matching the date picker's
                    // starting selection.
                    mUserinfo.Birthday = "1950-01-01";
                }
                if (edit) {

                    // mUserPhotoOld is only set by a crop, so with no new crop it is null and
                    // DeleteFile does nothing.
                    DeleteFile(mUserPhotoOld);
                    AppContext.getInstance().getUserManage().UpdateUser(mUserinfo);
                } else {

                    // When no user is current yet, the first user added is marked as the selected
                    // one.
                    if (AppContext.getInstance().getCurrentUser() == null) {
                        //set default current selected user
                        mUserinfo.Selected = 1;
                    }
                    AppContext.getInstance().getUserManage().AddUser(mUserinfo);


                }
                // Cleared before finishing so that the saved photo is no longer treated as an
                // unsaved crop.
                mUserPhotoNew = "";
                setResult(RESULT_OK, new Intent());
                finish();
                break;
            case R.id.layout_photo: {
                // The cropping library reports whether the camera permission must be requested
                // explicitly. Either branch ends in the image chooser, because the permission
                // callback opens the chooser whatever the outcome.
                if (CropImage.isExplicitCameraPermissionRequired(this)) {
                    // request permissions and handle the result in onRequestPermissionsResult()
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);
                } else {
                    CropImage.startPickImageActivity(this);
                }
            }
                break;
            case R.id.layout_name: {
                // The current text is passed as "input" so InputActivity can prefill it. The reply
                // arrives in onActivityResult under the same "input" key.
                Intent intent = new Intent(this, InputActivity.class);
                intent.putExtra("title", getResources().getString(R.string.user_info_name));
                intent.putExtra("input", tv_name.getText().toString());
                // onActivityResult tells the name from the phone by these request codes.
                startActivityForResult(intent, AppContext.requestCode_INPUT_NAME);
            }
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
            case R.id.layout_phone: {
                // Same round trip as the name row, keyed by the phone request code so the result
                // updates tv_phone and Phone.
                Intent intent = new Intent(this, InputActivity.class);
                intent.putExtra("title", getResources().getString(R.string.user_info_phone));
                intent.putExtra("input", tv_phone.getText().toString());
                startActivityForResult(intent, AppContext.requestCode_INPUT_PHONE);
            }

            default:
                break;
        }
    }

    protected void options() {
        ActionSheetDialog mDialog = new ActionSheetDialog(this).builder();
        mDialog.setTitle(getResources().getString(R.string.user_info_photo_choose));
        mDialog.setCancelable(false);
        mDialog.addSheetItem(getResources().getString(R.string.user_info_take_photo), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
            @Override
            public void onClick(int which) {
            }
        })
                .addSheetItem(getResources().getString(R.string.user_info_choose_from_photo_album), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                    }
                }).show();

    }

    /**
     * Expects a file: URI string such as one made by Uri.fromFile. URI.create and new File(URI)
     * throw for malformed strings or other schemes, and those exceptions are swallowed, so such
     * files are left alone. Null or empty input does nothing, and the boolean result of delete()
     * is ignored.
     */
    void DeleteFile(String photoUri) {
        if (!TextUtils.isEmpty(photoUri)) {
            File file;
            try {
                URI uri = URI.create(photoUri);
                file = new File(uri);
                if (file.exists()) {
                    file.delete();
                    BPLog.d(TAG, "==============================delete photoUri="+photoUri);
                }
            } catch (Exception e) {
            }

        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Name and phone results carry the edited text under "input"; only RESULT_OK is applied,
        // so a cancelled InputActivity leaves the field unchanged.
        if (requestCode == AppContext.requestCode_INPUT_NAME) {
            if (resultCode == RESULT_OK) {
                String name = data.getStringExtra("input");
                tv_name.setText(name);
                mUserinfo.Name = name;
                check_map.put("User_Name", true);

                btn_save.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == AppContext.requestCode_INPUT_PHONE) {
            if (resultCode == RESULT_OK) {
                String phone = data.getStringExtra("input");
                tv_phone.setText(phone);
                mUserinfo.Phone = phone;
                check_map.put("User_Phone", true);

                btn_save.setVisibility(View.VISIBLE);
            }
        }
        else if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == RESULT_OK) {

            // Returns the picked gallery image or the camera capture, whichever the chooser
            // produced.
            Uri imageUri = CropImage.getPickImageResultUri(this, data);

            // For API >= 23 we need to check specifically that we have permissions to read external storage.
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                // request permissions and handle the result in onRequestPermissionsResult()
                mCropImageUri = imageUri;
                // The picked URI is stored first so that onRequestPermissionsResult can resume
                // cropping from it once the permission is granted.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
            } else {
                // no permissions required or already granted, can start crop image activity
                startCropImageActivity(imageUri);
            }
        }

        // A separate if rather than else-if: it is tested for every request code and only matches
        // the cropping activity's own request code.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            // handle result of CropImageActivity
            BPLog.d(TAG, "================== Cropping return , resultCode= "+resultCode);
            // Parses the crop result from the returned intent. The error and success branches
            // below rely on it for the error and output URI.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if(resultCode == Activity.RESULT_OK) {
                BPLog.d(TAG, "================== Cropping successful, uri= "+result.getUri());

                Glide.with(this)
                        .load(result.getUri())
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .error(mUserinfo.Sex == 0 ? R.drawable.female : R.drawable.male)
                        .into(profile_image);

                // A crop made earlier on this screen and not yet saved is now replaced, so its
                // file is deleted. For example, with stored photo P, a first crop A sets old=P and
                // new=A; a second crop B deletes A, sets new=B and keeps old=P.
                if (!TextUtils.isEmpty(mUserPhotoNew)) {
                    BPLog.d(TAG, "==============================re-select image，delete mUserPhotoNew="+ mUserPhotoNew);
                    DeleteFile(mUserPhotoNew);
                } else {
                    // Remembers the stored photo being replaced so that saving in edit mode can
                    // delete it. Photo and mUserPhotoNew then both point at the latest crop.
                    mUserPhotoOld = mUserinfo.Photo;
                }
                BPLog.d(TAG, "================== photo changed, mUserPhotoOld="+ mUserPhotoOld);
                mUserinfo.Photo = result.getUri().toString();
                mUserPhotoNew = result.getUri().toString();
                BPLog.d(TAG, "================== photo changed, mUserPhotoNew="+ mUserinfo.Photo);

                check_map.put("User_Photo", true);
                btn_save.setVisibility(View.VISIBLE);

                BPLog.d(TAG, "================== Cropping successful, Sample: " + result.getSampleSize());

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // The crop error is appended to the localized failure text.
                MessageBox.show(this, getResources().getString(R.string.cropping_image_failed) + result.getError());
            }
            else if (resultCode == Activity.RESULT_CANCELED){
                // On cancel, the temp file that startCropImageActivity created ahead of cropping
                // is still on disk, so it is deleted here.
                BPLog.d(TAG, "================== Cropping canceled, delete 0KB size result.getUri(): "+ mCroppedOutputUri.toString());
                DeleteFile(mCroppedOutputUri.toString());
            }

        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            // Only the first grant result is checked, and cropping also needs a stored source URI;
            // any other outcome shows the permission-disabled message and stops the flow.
            if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // required permissions granted, start crop image activity
                startCropImageActivity(mCropImageUri);
            } else {
                MessageBox.show(this, R.string.cancel_due_to_permission_disable);
            }
        }
        // The chooser opens even when the camera permission is denied.
        if (requestCode == CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE) {
            // start picking an image whether or not the camera permission was granted
            CropImage.startPickImageActivity(this);
        }
    }

    /**
     * mCropImageUri carries the picked image across the storage permission request.
     * mCroppedOutputUri is the newest crop output file, which a cancelled crop deletes.
     */
    private Uri mCropImageUri;
    private Uri mCroppedOutputUri;
    /**
     * Start crop image activity for the given image.
     */
    private void startCropImageActivity(Uri sourceImageUri) {

        // build the output file to store the cropped bitmap
        try {
            // a new file every time
            mCroppedOutputUri = Uri.fromFile(File.createTempFile("cropped", ".png", getDiskCacheDir(this)));
        } catch (IOException e) {
            // A failure to create the output file is rethrown unchecked, so the error propagates
            // out of the method instead of being shown as a message.
            throw new RuntimeException("Failed to create temp file for output image", e);
        }
        BPLog.d(TAG, "=========================create a new mCroppedOutputUri ="+ mCroppedOutputUri);

        // Crops to a 1:1 oval and writes the bitmap to the temp file. The library returns the
        // result to onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(sourceImageUri)
                .setAspectRatio(1, 1)
                .setCropShape(CropImageView.CropShape.OVAL)
                .setOutputUri(mCroppedOutputUri)
                .start(this);
    }

    /**
     * Uses the internal cache dir only when external storage is both not mounted and removable;
     * otherwise it uses the app's external Pictures dir. If that call returns null,
     * File.createTempFile falls back to the default temp directory.
     */
    public File getDiskCacheDir(Context context) {
        return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable() ? context.getCacheDir() : context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }
}
