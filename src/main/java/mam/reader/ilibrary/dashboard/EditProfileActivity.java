/*
 * Lets the signed-in user view and edit their profile. onCreate inflates the form, getProfile
 * fills it from the server and caches the profile, and the save button sends the edited fields
 * back through updateProfile. A new avatar comes from the camera (after a permission check) or
 * from a content picker. onActivityResult passes it to handlePhotos, which downsamples, rotates
 * and square-crops it, then hands it to UpdateAvatarService as a Base64 PNG. The outcome comes
 * back as a broadcast to UpdateAvatarReceiver, which is registered in onResume and removed in
 * onPause, so it is only heard while the activity is resumed.
 */
package mam.reader.ilibrary.dashboard;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beardedhen.androidbootstrap.BootstrapEditText;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.fragment.SucceedDialogFragment2;
import mam.reader.ilibrary.model.user.Profile;
import mam.reader.ilibrary.service.UpdateAvatarService;
import mam.reader.ilibrary.util.Constant;
import mam.reader.ilibrary.view.MocoButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for the alert, password and success dialogs it opens: a saved password
 * signs the user out, and closing the success dialog ends the activity.
 */
public class EditProfileActivity extends AppCompatActivity implements View.OnFocusChangeListener,
        AlertDialogFragment.AlertDialogFragmentListener, EditPasswordDialog.EditPasswordDialogListener, SucceedDialogFragment2.SucceedDialogFragmentListener {

    ImageView ivPhoto;
    ProgressBar progressPhoto;

    /**
     * Target for the longest side in getThumbnail; because downsampling only uses powers of two, a
     * large image's decoded long side usually lands roughly between this value and twice it.
     */
    int THUMBNAIL_SIZE = 250;
    /**
     * Content URI created by onCaptureImage for the camera to write into; handlePhotos falls back
     * to it when the result intent carries no data.
     */
    Uri fileUri;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    static int REQUEST_TAKE_CAMERA  = 1;
    static int REQUEST_PICK_FROM_GALLERY = 2;

    ZalvivioApp app;

    BootstrapEditText etUsername, etEmail, etAddress, etBio, etPhone;
    FrameLayout frame;
    MocoButton btnSave;

    Uri mImageUri;
    /**
     * Last processed avatar: it is shown at once, encoded for the upload, and shown again by the
     * receiver on success.
     */
    Bitmap selectedAva;
    FragmentActivity mContext;
    private Profile profile;
    UpdateAvatarReceiver updateAvatarReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // app and mContext are assigned before super.onCreate; getProfile below already needs app.
        app = (ZalvivioApp) getApplication();
        mContext = this;
        super.onCreate(savedInstanceState);
        frame = new FrameLayout(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.edit_profile, null);
        frame.addView(view);
        setContentView(frame);
        // Created once here, but only registered between onResume and onPause.
        updateAvatarReceiver = new UpdateAvatarReceiver();
        initView();
        getProfile();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This action must match the check in onReceive; an avatar result sent while the activity
        // is paused is not delivered here.
        IntentFilter intentFilter = new IntentFilter(getPackageName() + ".update_avatar");
        registerReceiver(updateAvatarReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        app.reportScreen("User.ProfileSetting");
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keep the camera output URI across process restarts.
        if (mImageUri != null) {
            savedInstanceState.putString("cameraImageUri", mImageUri.toString());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey("cameraImageUri")) {
            mImageUri = Uri.parse(savedInstanceState.getString("cameraImageUri"));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws, so the two calls must stay balanced.
        unregisterReceiver(updateAvatarReceiver);
    }

    void initView(){
        ivPhoto = findViewById(R.id.edit_profile_ivPhoto);
        progressPhoto = findViewById(R.id.edit_profile_progressPhoto);
        etUsername = findViewById(R.id.edit_profile_etUsername);
        etEmail = findViewById(R.id.edit_profile_etEmail);
        etAddress = findViewById(R.id.edit_profile_etAddress);
        etBio = findViewById(R.id.edit_profile_etBio);
        etPhone = findViewById(R.id.edit_profile_etPhoneNumber);
        // The email field shows the account username (see getProfile) and cannot be edited, yet
        // updateProfile still sends its text as the username.
        etEmail.setEnabled(false);
        btnSave = findViewById(R.id.edit_profile_btnSave);
    }

    public void back(View v) {
        finish();
    }

    public void save(View v){
        updateProfile();
    }

    public void changePhoto(View view) {
        showPickCameraOrGallery();
    }

    private void showPickCameraOrGallery() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        String[] choices = new String[]{getResources().getString(R.string.get_photo), getResources().getString(R.string.select_from_gallery)};
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is the first entry of choices (the camera); any other index opens the
                // picker. Without the camera permission, a request is made instead, and capture
                // resumes from onRequestPermissionsResult.
                if (which == 0) {
                    if(app.isPermissionGranted(Manifest.permission.CAMERA)){
                        onCaptureImage();
                    }else{
                        ActivityCompat.requestPermissions(EditProfileActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
                    }
                } else {
                    pickImage();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code and permission names are not checked; the only request issued here is
        // the camera one, so a first grant starts capture and a denial does nothing.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            onCaptureImage();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The caller receives whatever result code came back, before the request code is checked;
        // a later avatar broadcast or a successful save overwrites it.
        setResult(resultCode);
        if((requestCode == REQUEST_PICK_FROM_GALLERY ||
                requestCode == REQUEST_TAKE_CAMERA) && resultCode == Activity.RESULT_OK){

            handlePhotos(intent);
        }
    }

    void handlePhotos(Intent intent){
        Uri uri;
        try {

            // The picker returns the image as the intent data, while a camera given EXTRA_OUTPUT
            // may return no intent or no data, so fileUri from onCaptureImage is the fallback. If
            // neither is present, a toast is shown and nothing changes.
            if (intent != null){
                uri = intent.getData();
                if (uri == null) {
                    if (fileUri != null) {
                        uri = fileUri;
                    } else {
                        app.shortToast(getResources().getString(R.string.failed_edite_photo));
                        return;
                    }
                }
            }else {
                if (fileUri != null) {
                    uri = fileUri;
                } else {
                    app.shortToast(getResources().getString(R.string.failed_edite_photo));
                    return;
                }
            }

            // getThumbnail returns null when the stream cannot be decoded as an image.
            selectedAva = getThumbnail(uri);
            if (selectedAva == null) {
                app.shortToast(getResources().getString(R.string.failed_edite_photo));
                return;
            }
            selectedAva = rotateBitmap(selectedAva, uri);
            // Center-crops to a square of the shorter side: a 250x150 bitmap becomes 150x150.
            int dim = selectedAva.getWidth() < selectedAva.getHeight() ? selectedAva.getWidth() : selectedAva.getHeight();
            selectedAva = ThumbnailUtils.extractThumbnail(selectedAva, dim, dim);

            ivPhoto.setImageBitmap(selectedAva);
            // The preview is set before the upload starts; the receiver later confirms it or
            // replaces it with the default avatar.
            startUpdateAvatarService(UpdateAvatarService.DEFAULT_METHOD);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            app.shortToast(getResources().getString(R.string.failed_edite_photo));
        } catch (IOException e) {
            e.printStackTrace();
            app.shortToast(getResources().getString(R.string.failed_edite_photo));
        }
    }

    void startUpdateAvatarService(int method){
        // The progress bar stays visible until UpdateAvatarReceiver hides it. selectedAva must be
        // non-null here, because BitMapToString dereferences it.
        progressPhoto.setVisibility(View.VISIBLE);
        Intent intent = new Intent(this, UpdateAvatarService.class);
        intent.putExtra("method", method);
        intent.putExtra("base64String", BitMapToString(selectedAva));
        startService(intent);
    }

    @Override
    public void onNewPasswordSaved() {
        // A changed password ends the session through the same network check as the sign-out
        // button.
        signout(null);
    }

    @Override
    public void onCloseSucceedDialog() {
        finish();
    }

    /**
     * PNG is lossless, so the quality argument of 100 has no effect; Base64.DEFAULT wraps its
     * output with line breaks.
     */
    public String BitMapToString(Bitmap bitmap){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG,100, baos);
        byte [] b=baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    void pickImage(){
        // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for an image that can be opened as a
        // stream, which getThumbnail needs because it opens the URI twice.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_PICK_FROM_GALLERY);
    }
    
    public void getProfile() {
        // A GET request with the access token and client id in the query string; the token is read
        // under the literal key access_token, while updateProfile reads Constant.ACCESS_TOKEN.
        Request<JSONObject> request = new JsonObjectRequest(app.getBaseUrl() + API.USER_PROFILE_GET
                + "?access_token=" + app.getSharedPreferences().getString("access_token", "")
                + "&client_id=" + API.ANDROID_CLIENT_ID,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response){
                        try {
                            JSONObject meta = response.getJSONObject(API.RESPONSE.META);
                            int code = meta.getInt(API.RESPONSE.CODE);
                            // Only a meta code equal to SUCCESS fills the form; any other code, a
                            // JSON error or a network failure leaves the fields as inflated.
                            if(code == API.RESPONSE.SUCCESS){
                                JSONObject data = response.getJSONObject(API.RESPONSE.DATA);
                                profile = Profile.parse(data);
                                // The read-only email field is filled from the username, and the
                                // name field from the user's name.
                                etEmail.setText(profile.getUser().getUsername());
                                etUsername.setText(profile.getUser().getName());
                                etAddress.setText(profile.getUser().getAddress());

                                String about = profile.getUser().getAbout();
                                // An empty or missing "about" shows the no_description text
                                // as a hint instead, so it is not saved as the bio.
                                if(about == null || about.length() == 0){
                                    etBio.setHint(getResources().getString(R.string.no_description));
                                }
                                etBio.setText(about);
                                etPhone.setText(profile.getUser().getPhone());

                                if(profile.getUser().getAvatar() != null && profile.getUser().getAvatar().length() > 0){
                                    app.getUniversalImageLoader().displayImage(profile.getUser().getAvatar(), ivPhoto,
                                            app.getCircleDisplayOption(ZalvivioApp.USER_AVATAR), app.getFirstAnimationDisplay());
                                }
                                // The fetched profile is cached in the app only after the form has
                                // been filled.
                                app.saveUserData(profile);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        app.log(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    public void updateProfile(){
        // The button label doubles as a progress indicator and is reset to save in both listeners.
        btnSave.setText(getResources().getString(R.string.saving));
        final String name = etUsername.getText().toString();
        final String email = etEmail.getText().toString();
        String address = etAddress.getText().toString();
        String about = etBio.getText().toString();
        String phone = etPhone.getText().toString();

        JSONObject data = new JSONObject();
        try {
            data.put("access_token", this.app.getSharedPreferences().getString(Constant.ACCESS_TOKEN, ""));
            data.put("username", email);
            // Blank optional fields are left out of the request rather than sent empty, so
            // clearing a field here does not send an empty value for it.
            if(name != null && name.length() > 0){
                data.put("name", name);
            }
            if(address != null && address.length() > 0){
                data.put("address", address);
            }
            if(about != null && about.length() > 0){
                data.put("about", about);
            }
            if(phone != null && phone.length() > 0){
                data.put("phone", phone);
            }
        } catch (JSONException e) {
            // A JSONException still lets the request go out with whatever fields were added before
            // it.
            e.printStackTrace();
        }

        Request<JSONObject> request = new JsonObjectRequest(app.getBaseUrl() + API.USER_EDIT_PROFILE_POST,
                data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response){
                        btnSave.setText(getResources().getString(R.string.save));
                        try {
                            JSONObject meta = response.getJSONObject(API.RESPONSE.META);
                            int code = meta.getInt(API.RESPONSE.CODE);
                            if(code == API.RESPONSE.SUCCESS){
                                // On success, the email and name are stored locally; commit writes
                                // synchronously before the success dialog appears, and that
                                // dialog's close callback finishes the activity.
                                SharedPreferences.Editor editor = app.getSharedPreferences().edit();
                                editor.putString(Constant.EMAIL, email);
                                editor.putString("name", name);
                                editor.commit();
                                setResult(Activity.RESULT_OK);
                                app.showSucceedDialog2(EditProfileActivity.this, getResources().getString(R.string.succes),
                                        getResources().getString(R.string.data_has_been_saved));
                            }else{
                                // Non-success codes show the server's error message taken from
                                // meta.
                                String error = meta.getString(API.RESPONSE.ERROR_MESSAGE);
                                app.shortToast(error);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        btnSave.setText(getResources().getString(R.string.save));
                        app.longToast(app.getVolleyError(error));
                    }
                });
        // The tag lets the request queue cancel this request by name.
        request.setTag("update-profile");
        app.log(this, request.getUrl());
        app.log(this, data.toString());
        app.getRequestQueue().add(request);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Opens the password screen whenever a view that uses this listener gains focus.
        if(hasFocus) {
            Intent intent = new Intent(mContext, EditPasswordActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onAlertDialogAction(int i) {
    }

    public void signout(View v){
        // Sign-out needs a network: with no active network, an alert is shown with this activity
        // as listener, and onAlertDialogAction ignores the response.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if(activeNetwork != null){
            app.signOut();
        }else{
            app.showAlertDialog(mContext, this, 0
                    , "Keluar"
                    , "Tidak ada koneksi"
                    , "Tutup");
        }
    }

    /**
     * Decodes in two passes: first only the bounds, then the pixels with a power-of-two
     * inSampleSize, so large images are never loaded at full size. The URI is opened twice because
     * the first decode consumes the stream.
     */
    public Bitmap getThumbnail(Uri uri) throws FileNotFoundException, IOException {
        InputStream input = this.getContentResolver().openInputStream(uri);

        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither=true;//optional
        onlyBoundsOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;//optional
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();

        // Bounds of -1 mean the data is not a decodable image; the caller treats null as a
        // failure.
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
            return null;

        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ?
                onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;

        // The division is between ints, so it truncates before becoming a double: a 1000-pixel
        // side gives 4.0, a 3000-pixel side gives 12.0, and sides up to 250 give 1.0.
        double ratio = (originalSize > THUMBNAIL_SIZE) ? (originalSize / THUMBNAIL_SIZE) : 1.0;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // For a 3000-pixel side, 12.0 becomes 8, so the long side decodes to about 375 pixels.
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        bitmapOptions.inDither=true;//optional
        bitmapOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;
        input = this.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        return bitmap;
    }
    /**
     * Rounds the ratio down to a power of two, matching how BitmapFactory treats inSampleSize:
     * 12.0 gives 8 and 4.0 gives 4. Anything below 1 floors to 0, which is mapped to 1 (no
     * downsampling).
     */
    private static int getPowerOfTwoForSampleRatio(double ratio){
        int k = Integer.highestOneBit((int)Math.floor(ratio));
        if(k==0) return 1;
        else return k;
    }

    public void onCaptureImage() {
        // The MediaStore row is created before the camera launches, so the photo lands at a known
        // URI that fileUri keeps for handlePhotos; the timestamp only sets the title.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "IMG_" + timeStamp + ".jpg");

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        fileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(cameraIntent, REQUEST_TAKE_CAMERA);
    }

    public void showStatus(View view){
        // Does nothing until getProfile has parsed a profile.
        if(profile != null){
            Intent badge = new Intent(this, BadgeDetailAct.class);
            badge.putExtra("avatar", profile.getUser().getAvatar());
            badge.putExtra("badge", profile.getBadge());
            badge.putExtra("badges", profile.getBadges());
            startActivity(badge);
        }
    }

    public void showEditPassword(View view){
        // The dialog reports back through onNewPasswordSaved.
        new EditPasswordDialog().show(getSupportFragmentManager(), "edit-password");
    }

    public void showPasswordPage(View v) {
    }

    /**
     * Runs on the main thread and uses the activity's fields, so it can update the views and the
     * result directly.
     */
    class UpdateAvatarReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(getPackageName() + ".update_avatar")) {
                String toast = "";
                // A missing succeed extra counts as a failure. Success shows selectedAva and
                // reports RESULT_OK; failure restores the bundled default avatar and reports
                // RESULT_CANCELED, replacing the result set in onActivityResult.
                if(intent.getBooleanExtra("succeed", false)){
                    ivPhoto.setImageBitmap(selectedAva);
                    toast = "Foto anda berhasil diperbaharui";
                    mContext.setResult(Activity.RESULT_OK);
                }else{
                    ivPhoto.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.avatar));
                    toast = "Foto gagal diperbaharui";
                    mContext.setResult(Activity.RESULT_CANCELED);
                }
                progressPhoto.setVisibility(View.GONE);
                app.shortToast(toast);
            }
        }
    }

    /**
     * Reads the ORIENTATION column for the image. A null cursor or an empty result leaves 0, so no
     * rotation is applied. A value of 90 turns the bitmap a quarter turn, swapping width and
     * height before the square crop in handlePhotos.
     */
    public Bitmap rotateBitmap(Bitmap bitmap, Uri selectedImage){
        int orientation = 0;
        String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
        Cursor cur = getContentResolver().query(selectedImage, orientationColumn, null, null, null);
        if (cur != null && cur.moveToFirst())
            orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
        if (cur != null)
            cur.close();
        app.log("tryOrientation", orientation + "");

        Matrix matrix = new Matrix();
        matrix.setRotate(orientation);

        // The filter flag smooths pixels while the matrix rotates the bitmap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
