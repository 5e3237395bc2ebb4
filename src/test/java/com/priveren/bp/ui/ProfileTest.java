/*
 * Tests the user profile flow: InputActivity's text result, ProfileActivity's dialogs and wheel
 * pickers, and photo cropping. The photo flow goes through the real CropImageActivity.
 * ProfileActivity's results are delivered by hand through ShadowActivity.receiveResult, because
 * Robolectric does not pass results between activities. Native graphics mode lets the PNGs written
 * here decode to real bitmaps of the checked size. Stored users are read back through AppContext's
 * user manager after save, and so is whether cropped files are kept or deleted.
 */
package com.priveren.bp.ui;

import static com.priveren.bp.TestSupport.addUser;
import static com.priveren.bp.TestSupport.find;
import static com.priveren.bp.TestSupport.idleFor;
import static com.priveren.bp.TestSupport.submitPicker;
import static com.priveren.bp.TestSupport.wheels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.priveren.bp.AppContext;
import com.priveren.bp.R;
import com.priveren.bp.model.UserInfo;
import com.priveren.bp.view.MyDialogInput;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The profile fields, the photo, and ProfileActivity's save for a new and an edited
 * user.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

    /**
     * Save is enabled only for non-blank text, and the text returned is trimmed. A trimmed value
     * equal to the starting text gives no OK result.
     */
    @Test
    public void inputReturnsOnlyChangedNonBlankText() {
        InputActivity empty = Robolectric.buildActivity(InputActivity.class,
                new Intent().putExtra("title", "Name").putExtra("input", "")).setup().get();
        // When the starting text is empty, save is not clickable from the outset.
        assertFalse(empty.findViewById(R.id.tv_save).isClickable());

        InputActivity input = Robolectric.buildActivity(InputActivity.class,
                new Intent().putExtra("title", "Name").putExtra("input", "Ann")).setup().get();
        EditText text = input.findViewById(R.id.editText_content);
        TextView save = input.findViewById(R.id.tv_save);
        text.setText("");
        assertFalse(save.isClickable());
        // "Ann " trims to the starting "Ann", so the activity keeps its default RESULT_CANCELED.
        text.setText("Ann ");
        save.performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(input).getResultCode());

        // A new activity is built so that the earlier result code cannot satisfy the next
        // assertions.
        input = Robolectric.buildActivity(InputActivity.class,
                new Intent().putExtra("title", "Name").putExtra("input", "Ann")).setup().get();
        ((EditText) input.findViewById(R.id.editText_content)).setText(" Bob ");
        input.findViewById(R.id.tv_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        assertEquals("Bob", shadowOf(input).getResultIntent().getStringExtra("input"));
    }

    @Test
    public void pickersAndDialogsSetTheFieldsThatSaveStoresAsTheFirstSelectedUser() {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Save with no fields filled must not finish the screen.
        profile.findViewById(R.id.btn_save).performClick();
        assertFalse(profile.isFinishing());

        profile.onNameInputDialog();
        MyDialogInput dialog = (MyDialogInput) ShadowDialog.getLatestDialog();
        // The leading and trailing spaces are trimmed, and "Ann" is stored.
        dialog.EditText_Input.setText("  Ann ");
        dialog.buttonYes.performClick();
        profile.onPhoneInputDialog();
        dialog = (MyDialogInput) ShadowDialog.getLatestDialog();
        dialog.EditText_Input.setText("5551234");
        dialog.buttonYes.performClick();

        profile.findViewById(R.id.layout_sex).performClick();
        // Wheel item 0 on the sex picker shows "Female" and is stored as Sex 0.
        wheels().get(0).setValue(0);
        submitPicker();
        profile.findViewById(R.id.layout_height).performClick();
        // Height item 80 shows 180cm and weight item 62 shows 72kg, so each wheel starts at an
        // offset: 100 for height and 10 for weight.
        wheels().get(0).setValue(80);
        submitPicker();
        profile.findViewById(R.id.layout_weight).performClick();
        wheels().get(0).setValue(62);
        submitPicker();
        profile.findViewById(R.id.layout_birthday).performClick();
        // Year item 85, month item 2 and day item 6 give 1985-3-7. The screen shows the date
        // unpadded, but the stored Birthday is "1985-03-07", the form DateUtil.getBirthday makes.
        wheels().get(0).setValue(85);
        wheels().get(1).setValue(2);
        wheels().get(2).setValue(6);
        submitPicker();

        assertEquals("Female", text(profile, R.id.tv_sex));
        assertEquals("180cm", text(profile, R.id.tv_height));
        assertEquals("72kg", text(profile, R.id.tv_weight));
        assertEquals("1985-3-7", text(profile, R.id.tv_birthday));
        profile.findViewById(R.id.btn_save).performClick();

        assertTrue(profile.isFinishing());
        // No user existed before, so the saved one becomes the current user.
        UserInfo user = AppContext.getInstance().getCurrentUser();
        assertEquals("Ann", user.Name);
        assertEquals("5551234", user.Phone);
        assertEquals(0, user.Sex);
        assertEquals(180, user.Height);
        assertEquals(72, user.Weight);
        assertEquals("1985-03-07", user.Birthday);
    }

    @Test
    public void photoIsCroppedSquareIntoANewFileShownAndSaved() throws Exception {
        addUser("Current", 1);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ImageView image = profile.findViewById(R.id.profile_image);
        Drawable before = image.getDrawable();
        // The picked picture is 60 x 40, and the crop comes out 40 x 40.
        Uri cropped = cropPhoto(profile);

        Bitmap bitmap = BitmapFactory.decodeFile(cropped.getPath());
        assertEquals(40, bitmap.getWidth());
        assertEquals(40, bitmap.getHeight());
        // Loading the image into the view needs real time as well as looper time, so each round
        // idles 50 ms and then sleeps 20 ms. After 100 rounds the loop stops and the assertions
        // below decide the result.
        for (int i = 0; i < 100 && (image.getDrawable() == null || image.getDrawable() == before); i++) {
            idleFor(50);
            Thread.sleep(20);
        }
        assertNotNull(image.getDrawable());
        assertNotEquals(before, image.getDrawable());

        fillRequiredFields(profile);
        profile.findViewById(R.id.btn_save).performClick();
        // A second user is added while "Current" is selected, so it is stored with Selected 0
        // instead of becoming current.
        UserInfo added = AppContext.getInstance().getUserManage().query().get(0);
        assertEquals(cropped.toString(), added.Photo);
        assertEquals(0, added.Selected);
        assertTrue(new File(cropped.getPath()).exists());
    }

    @Test
    public void editSavesTheChangeAndDeletesTheReplacedPhoto() throws Exception {
        UserInfo user = addUser("Ann", 1);
        File old = new File(AppContext.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "old.png");
        writeImage(old, 20, 20);
        user.Photo = Uri.fromFile(old).toString();
        AppContext.getInstance().getUserManage().UpdateUser(user);
        // An edit reads the user set here, not the one passed in the intent; the "edit" extra only
        // switches the screen into edit mode.
        AppContext.getInstance().setCurrentEditUser(AppContext.getInstance().getCurrentUser());

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("edit", true)).setup().get();
        assertEquals("Ann", text(profile, R.id.tv_name));
        Uri cropped = cropPhoto(profile);
        profile.findViewById(R.id.btn_save).performClick();

        // Saving a new photo deletes the file of the replaced one. The user count stays at 1,
        // which shows the edit updated the user and added none.
        assertFalse(old.exists());
        UserInfo saved = AppContext.getInstance().getCurrentUser();
        assertEquals(cropped.toString(), saved.Photo);
        assertEquals(1, AppContext.getInstance().getUserManage().query().size());
    }

    @Test
    public void leavingWithoutSavingDeletesTheUnsavedCrop() throws Exception {
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        Uri cropped = cropPhoto(controller.get());
        assertTrue(new File(cropped.getPath()).exists());
        controller.get().onBackPressed();

        // Going back without saving removes the crop file and stores no user.
        assertFalse(new File(cropped.getPath()).exists());
        assertTrue(AppContext.getInstance().getUserManage().query().isEmpty());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fills the fields needed for save: the name through its dialog, and sex, height and weight at
     * each wheel's initial item. Birthday is left unset, yet the save in the photo test still
     * stores the user.
     */
    private static void fillRequiredFields(ProfileActivity profile) {
        profile.onNameInputDialog();
        MyDialogInput dialog = (MyDialogInput) ShadowDialog.getLatestDialog();
        dialog.EditText_Input.setText("Bob");
        dialog.buttonYes.performClick();
        for (int id : new int[]{R.id.layout_sex, R.id.layout_height, R.id.layout_weight}) {
            profile.findViewById(id).performClick();
            submitPicker();
        }
    }

    /**
     * Writes a solid red PNG of the given size. PNG is lossless, so the quality argument of 100
     * has no effect.
     */
    private static void writeImage(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Picks a 60 x 40 image the way a person does (camera permission refused) and crops it.
     */
    private static Uri cropPhoto(ProfileActivity profile) throws Exception {
        File picked = new File(profile.getCacheDir(), "picked.png");
        writeImage(picked, 60, 40);
        ShadowActivity screen = shadowOf(profile);
        profile.findViewById(R.id.layout_photo).performClick();
        assertEquals(Manifest.permission.CAMERA, screen.getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered by calling the callback directly with request code 2011, and the
        // next started activity must then be the chooser.
        profile.onRequestPermissionsResult(2011, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        ShadowActivity.IntentForResult chooser = screen.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // Hands the picked file's URI back as the chooser's result, which makes ProfileActivity
        // start the crop asserted next.
        screen.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Intent crop = screen.getNextStartedActivityForResult().intent;
        // The real cropper runs on the crop intent, and TestSupport.find finds a Button in its
        // view tree to click.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        find(cropper.getWindow().getDecorView(), Button.class).performClick();
        Intent result = shadowOf(cropper).getResultIntent();
        // Passes the cropper's result back to ProfileActivity, which then shows the crop and
        // remembers it for save or deletion.
        screen.receiveResult(crop, shadowOf(cropper).getResultCode(), result);
        return CropImage.getActivityResult(result).getUri();
    }
}
