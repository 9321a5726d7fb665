/*
 * Loads a chosen profile picture, shrinks it, turns it upright and uploads it as the user's
 * avatar. updateUserProfile works out where the image comes from and decodes it on an AsyncTask
 * worker thread, keeping the result in a shared one-element array. onPostExecute then passes the
 * bitmap to updateUserProfileToServer on the UI thread. That method sends the image as Base64 JPEG
 * through a Retrofit call and, on success, saves the returned user and broadcasts an
 * UpdateProfileEvent. Failures it detects are reported through view.onFailureUpdateUser.
 */
package com.ixverix.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;

import com.bumptech.glide.Glide;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.UserBean;
import com.ixverix.event.UpdateProfileEvent;
import com.ixverix.services.object.User;
import com.ixverix.services.request.RequestUser;
import com.ixverix.services.response.Resp;
import com.ixverix.tnb.R;
import com.ixverix.utilities.BitmapHelper;
import com.ixverix.utilities.FileHelper;
import com.ixverix.utilities.Utils;
import com.ixverix.views.UserView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserPresenter extends BasePresenter<UserView> {
    /**
     * Pixel bound for both width and height: decoding, remote loading and the final upload scaling
     * all aim to fit the image within 250 by 250.
     */
    private static final int MAX_IMAGE_SIZE = 250;

    public UserPresenter(Context context, UserView view) {
        super(context, view);
    }

    /**
     * uri names the picked image, and file is used as the image file only when fromCamera is true;
     * otherwise the file comes from the resolved path. The method returns at once, and the outcome
     * arrives later through the view or the event bus.
     */
    public void updateUserProfile(final UserBean userBean, final Uri uri, final File file, final boolean fromCamera) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        String filePath = FileHelper.getRealPathFromURI(context, uri);
        // When no real path can be resolved, the URI's own path is used instead, which may be an
        // http URL handled below.
        if (filePath.isEmpty())
            filePath = uri.getPath();
        final String finalFilePath = filePath;
        // A one-element array lets the anonymous task assign the decoded bitmap to a variable
        // captured as final, so onPostExecute can read it.
        final Bitmap[] bitmap = new Bitmap[1];

        AsyncTask<Integer, Void, Boolean> loaderTask = new AsyncTask<Integer, Void, Boolean>() {

            // File whose metadata is read for the rotation; if no source produced one it stays
            // null, and the task fails.
            File fileImage;

            @Override
            protected Boolean doInBackground(Integer... params) {

                if (fromCamera) {
                    try {
                        bitmap[0] = BitmapHelper.decodeFile(context, uri, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);
                        fileImage = file;
                    } catch (Exception e) {
                        return false; //parse error
                    }
                } else {
                    // Remote images are fetched through Glide's blocking get, so this must stay on
                    // the worker thread, and are then written to storage so their orientation can
                    // be read from a file.
                    if (finalFilePath.startsWith("http")) {
                        try {
                            bitmap[0] = Glide.with(context)
                                    .load(finalFilePath)
                                    .asBitmap()
                                    .into(MAX_IMAGE_SIZE, MAX_IMAGE_SIZE)
                                    .get();
                            fileImage = saveImageToStorage(bitmap[0]);
                        } catch (InterruptedException | ExecutionException e) {
                            return false;
                        }
                    } else {
                        bitmap[0] = BitmapHelper.decodeFile(new File(finalFilePath), MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);
                        fileImage = new File(finalFilePath);
                    }
                }

                if (fileImage == null)
                    return false;

                // When the reported rotation is non-zero, the bitmap is replaced by a rotated,
                // filtered copy made with the Matrix.
                int rotation = BitmapHelper.getCameraPhotoOrientation(context, uri, fileImage.getAbsolutePath());
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                if (bitmap[0] != null) {
                    if (rotation != 0)
                        bitmap[0] = Bitmap.createBitmap(bitmap[0], 0, 0, bitmap[0].getWidth(), bitmap[0].getHeight(), matrix, true);
                } else {
                    return false; //parse error
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);

                // Runs on the UI thread, and only a successful decode reaches the upload.
                if (success) {
                    updateUserProfileToServer(userBean, bitmap[0]);
                } else {
                    view.onFailureUpdateUser(getString(R.string.common_error_msg));
                }
            }

        };
        loaderTask.execute();
    }

    private File saveImageToStorage(Bitmap bitmap) {

        // Returns null when no pictures directory is available or the file cannot be opened; a
        // failed flush is only logged, and the file is still returned.
        File file = getOutputMediaFile(context);
        if (file == null)
            return null;
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        // PNG compression is lossless, so the quality value 85 has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);


        try {
            assert fOut != null;
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Utils.closeQuietly(fOut);
        }

        return file;
    }

    /**
     * Builds a timestamped file path in the app's external Pictures directory without creating the
     * file, e.g. IMG_<yyyyMMdd_HHmmss>.jpg, so two calls in the same second give the same path.
     * Returns null when external storage is unavailable.
     */
    public static File getOutputMediaFile(Context context) {
        File mediaStorageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        if (mediaStorageDir == null)
            return null;
        if (!mediaStorageDir.exists()) {
            if (mediaStorageDir.mkdirs()) {
                Utils.log("Picture directory created");
            }
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        return new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
    }

    private void updateUserProfileToServer(final UserBean userBean, Bitmap bitmap) {
        //Scale the bitmap image
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Scales only when a side exceeds 250, e.g. 1000x500 becomes 250x125; smaller images are
        // sent as they are.
        Bitmap image = (bitmap.getWidth() > MAX_IMAGE_SIZE || bitmap.getHeight() > MAX_IMAGE_SIZE) ? scaleDown(bitmap, 250) : bitmap;
        image.compress(Bitmap.CompressFormat.JPEG, 75, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        // Base64.DEFAULT inserts line breaks into the encoded text.
        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);

        userBean.setAvatarData(encoded);

        // The request carries a new User holding only the avatar data, so no other profile field
        // is sent with this update.
        RequestUser requestUser = new RequestUser(context);
        requestUser.setValidationLevel("tnb");
        User user = new User();
        user.setAvatarData(userBean.getAvatarData());
        requestUser.setUser(user);

        Call<Resp<UserBean>> call = service.updateUser(userBean.get_id(), requestUser);
        call.enqueue(new Callback<Resp<UserBean>>() {
            @Override
            public void onResponse(Call<Resp<UserBean>> call, Response<Resp<UserBean>> response) {
                if (!response.isSuccessful()) {
                    view.onFailureUpdateUser(getString(R.string.common_error_msg));
                } else {
                    // Success has no direct view callback: listeners learn of it through the
                    // UpdateProfileEvent, posted after the account store holds the new user.
                    UserBean user = response.body().getData();
                    if (user == null) {
                        view.onFailureUpdateUser(getString(R.string.common_error_msg));
                    } else {
                        // Copies the avatar URL returned by the server back into the caller's
                        // bean.
                        userBean.setAvatar_url(user.getAvatar_url());
                        IxverixAccount.getInstance(context)
                                .saveUserInfo(user);
                        //Notify that user has updated account
                        EventBus.getDefault().post(new UpdateProfileEvent(user));
                    }
                }
            }

            @Override
            public void onFailure(Call<Resp<UserBean>> call, Throwable t) {
                view.onFailureUpdateUser(getString(R.string.error_connection));
            }
        });

    }

    private static Bitmap scaleDown(Bitmap realImage, float maxImageSize) {
        // Takes the smaller of the two ratios so both sides fit within maxImageSize with the
        // aspect ratio kept, and Math.round gives whole pixels. E.g. 300x600 with 250: ratio
        // min(0.833, 0.417)=0.417, giving 125x250.
        float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());
        return Bitmap.createScaledBitmap(realImage, width, height, true);
    }
}
