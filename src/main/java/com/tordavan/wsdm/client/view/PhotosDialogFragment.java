/*
 * Manages an abstract photo-picking dialog: it decodes thumbnails of the given image files on a
 * background thread, shows them in a grid inside an AlertDialog, and lets the user view, remove or
 * add photos with the camera. fileNames and images are parallel lists that every add and remove
 * keeps index-aligned, and the grid adapter wraps images directly. photosDialog is non-null while
 * the dialog is open, which stops a second dialog from opening. The add button stores a new file
 * path in newPhotoFilePath and starts the camera; onActivityResult then runs a task that decodes
 * that file and appends it to both lists. Any dismissal hands the current paths to the subclass
 * through onPhotosAccepted.
 */
package com.tordavan.wsdm.client.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.tordavan.android.ui.Dialogs;
import com.tordavan.wsdm.client.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unused")
public abstract class PhotosDialogFragment extends Fragment {
    /**
     * Request code passed to the camera launch and matched again in onActivityResult.
     */
    public static final int REQUEST_PHOTO_CAPTURE = 90;
    private PhotoAdapter adapter;
    /**
     * images[i] is the thumbnail for fileNames[i], or null when that file was missing or could not
     * be decoded.
     */
    private List<Bitmap> images;
    private List<String> fileNames;
    private AlertDialog photosDialog;
    /**
     * Path of the file most recently handed to the camera; it is read after the capture returns.
     */
    private String newPhotoFilePath;

    public PhotosDialogFragment() {
    }

    /**
     * Receives the path list as it stands at dismissal, including added photos and excluding
     * removed ones.
     */
    protected abstract void onPhotosAccepted(List<String> filePaths);

    public void showPhotosDialog(List<String> filePaths, String title) {
        // Calls made while the dialog is open are ignored; the paths are copied so adding and
        // removing never touch the caller's list.
        if (photosDialog == null) {
            fileNames = new ArrayList<>(filePaths);
            images = new ArrayList<>();

            new ShowPhotosDialogBackground(this, title).execute();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only successful captures for this request, and only once the dialog has set up
        // the lists and the adapter.
        if (requestCode == REQUEST_PHOTO_CAPTURE && resultCode == Activity.RESULT_OK
                && images != null && adapter != null) {
            new ActivityResultBackgroundTask(this).execute();
        }
    }

    /**
     * photoIndex is the grid position, which is also the index into both parallel lists.
     */
    private void showPhotoOptions(View view, final int photoIndex) {
        PopupMenu menu = new PopupMenu(getContext(), view);
        menu.getMenuInflater().inflate(R.menu.photos_dialog_photo_actions, menu.getMenu());
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId()) {
                    case R.id.photo_action_view: {
                        Dialogs.showProgress(getActivity(), "Loading...");
                        final Dialog dialog = new Dialog(getContext());
                        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                        // Copies the window's current attributes, then widens the window to full
                        // width with wrapped height, centred.
                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                        lp.copyFrom(dialog.getWindow().getAttributes());
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        lp.gravity = Gravity.CENTER;
                        dialog.getWindow().setAttributes(lp);

                        View content = getActivity().getLayoutInflater().inflate(R.layout.photos_dialog_photo_view, null);

                        ImageView image = ((ImageView)content.findViewById(R.id.photos_dialog_photo_view_image));

                        Button dismissButton = (Button)content.findViewById(R.id.photos_dialog_photo_view_dismiss_button);

                        Bitmap bitmap = images.get(photoIndex);
                        image.setImageBitmap(images.get(photoIndex));

                        dismissButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.setContentView(content);
                        Dialogs.hideProgress(getActivity());
                        dialog.show();
                        break;
                    }
                    case R.id.photo_action_remove: {
                        File file = new File(fileNames.get(photoIndex));
                        // The file is deleted first; only if deletion succeeds are both lists
                        // trimmed at the same index, so they stay aligned. If deletion fails,
                        // nothing changes.
                        if (file.delete()) {
                            images.remove(photoIndex);
                            fileNames.remove(photoIndex);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    default:
                        return false;
                }
                return true;
            }
        });
        menu.show();
    }

    private File createImageFile() throws IOException {
        // The name has one-second resolution, for example photo_yyyyMMdd_HHmmss.jpg, so two calls
        // within the same second yield the same path.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "photo_" + timeStamp + ".jpg";

        // Only builds a path in the app's external pictures directory; nothing is written here,
        // and the camera app writes the image there through EXTRA_OUTPUT.
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = new File(storageDir, imageFileName);
        return image;
    }

    /**
     * Decodes the whole image, scales it to a fixed 300x300 without keeping the aspect ratio, and
     * recycles the full-size bitmap to release its memory. Any exception is logged and null is
     * returned, and the stream is closed in finally either way.
     */
    private Bitmap decodeThumbnail(String imageFile) {
        Bitmap result = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(imageFile);
            Bitmap fullSizeImage = BitmapFactory.decodeStream(fis);
            result = Bitmap.createScaledBitmap(fullSizeImage, 300, 300, false);
            if (!fullSizeImage.isRecycled()) {
                fullSizeImage.recycle();
            }
        } catch(Exception e) {
            Log.e(getClass().getSimpleName(), "Failed to create thumbnail.", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }

    /**
     * A static class that holds the fragment only through a WeakReference; every step looks the
     * fragment up again with get().
     */
    public static class ShowPhotosDialogBackground extends AsyncTask<Void, Void, Boolean> {

        private String progressMessage;
        private WeakReference<PhotosDialogFragment> activityReference;
        String title;

        public ShowPhotosDialogBackground(PhotosDialogFragment activity, String title) {
            this(activity, title, null);
        }

        public ShowPhotosDialogBackground(PhotosDialogFragment activity, String title, String progressMessage) {
            activityReference = new WeakReference<>(activity);
            this.title = title;
            // Falls back to the progress_working string when no message, or an empty one, is
            // given.
            this.progressMessage = TextUtils.isEmpty(progressMessage) ? activityReference.get().getString(R.string.progress_working) : progressMessage;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs off the UI thread and appends one entry per file name in the same order,
            // including null for missing files, so images stays aligned with fileNames.
            if (activityReference.get().fileNames != null) {
                for (String fileName : activityReference.get().fileNames) {
                    File file = new File(fileName);
                    Bitmap image = null;
                    if (file.exists()) {
                        image = activityReference.get().decodeThumbnail(fileName);
                    }
                    activityReference.get().images.add(image);
                }
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Dialogs.showProgress(activityReference.get().getActivity(), progressMessage);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // onPostExecute runs on the UI thread, so the dialog views are built here once
            // decoding has finished.
            Dialogs.hideProgress(activityReference.get().getActivity());

            LayoutInflater inflater = LayoutInflater.from(activityReference.get().getContext());

            View contentView = inflater.inflate(R.layout.photos_dialog_view, null, false);

            GridView photosGrid = (GridView) contentView.findViewById(R.id.photos_dialog_photo_grid);

            View addButton = contentView.findViewById(R.id.photos_dialog_add_button);

            View doneButton = contentView.findViewById(R.id.photos_dialog_done_button);

            photosGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    activityReference.get().showPhotoOptions(view, i);
                }
            });
            // The adapter wraps the same images list, so later adds and removes followed by
            // notifyDataSetChanged update the grid.
            activityReference.get().adapter = activityReference.get().getNewPhotoAdapter(activityReference.get().getContext(), activityReference.get().images);
            photosGrid.setAdapter(activityReference.get().adapter);
            photosGrid.setEmptyView(contentView.findViewById(R.id.photos_dialog_photo_grid_empty_label));

            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissing here triggers the dismiss listener below, which reports the
                    // paths.
                    activityReference.get().photosDialog.dismiss();
                }
            });

            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // resolveActivity returns null when no app can handle image capture; the click
                    // then does nothing.
                    if (takePictureIntent.resolveActivity(activityReference.get().getContext().getPackageManager()) != null) {
                        // Create the File where the photo should go
                        File photoFile = null;
                        try {
                            photoFile = activityReference.get().createImageFile();
                            // The path is stored before the camera starts so the result task can
                            // find the file afterwards.
                            activityReference.get().newPhotoFilePath = photoFile.getAbsolutePath();
                        } catch (IOException ex) {
                            Log.e(getClass().getSimpleName(), "Failed to save photo.", ex);
                            Dialogs.showAlert(activityReference.get().getActivity(), "Error", "Could not save photo. Please make sure you have enough space on your device.");
                        }
                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // FileProvider builds a content URI from this authority, which must
                            // match a provider the app declares, so the camera app can write to
                            // the file.
                            Uri photoURI = FileProvider.getUriForFile(activityReference.get().getContext(), "com.tordavan.wsdm.client", photoFile);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            // Started from the fragment, so the result is delivered to this
                            // fragment's onActivityResult.
                            activityReference.get().startActivityForResult(takePictureIntent, REQUEST_PHOTO_CAPTURE);
                        }
                    }
                }
            });

            activityReference.get().photosDialog = new AlertDialog.Builder(activityReference.get().getContext())
                    .setTitle(title)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Runs on every dismissal, whether from the done button or otherwise,
                            // and clearing photosDialog lets showPhotosDialog open the dialog
                            // again.
                            activityReference.get().onPhotosAccepted(activityReference.get().fileNames);
                            activityReference.get().photosDialog = null;
                        }
                    })
                    .setView(contentView).show();
        }
    }

    public static class ActivityResultBackgroundTask extends AsyncTask<Void, Void, Boolean> {

        private String progressMessage;
        private WeakReference<PhotosDialogFragment> activityReference;
        private Bitmap image;

        public ActivityResultBackgroundTask(PhotosDialogFragment activity) {
            this(activity, null);
        }

        public ActivityResultBackgroundTask(PhotosDialogFragment activity, String progressMessage) {
            activityReference = new WeakReference<>(activity);
            this.progressMessage = TextUtils.isEmpty(progressMessage) ? activityReference.get().getString(R.string.progress_working) : progressMessage;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Returns false when no path was stored or the camera wrote no file; if the file
            // exists but cannot be decoded, it still returns true with a null thumbnail, so the
            // lists stay aligned.
            if (activityReference.get().newPhotoFilePath != null
                    && new File(activityReference.get().newPhotoFilePath).exists()) {
                image = activityReference.get().decodeThumbnail(activityReference.get().newPhotoFilePath);
                return true;
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Dialogs.showProgress(activityReference.get().getActivity(), progressMessage);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            Dialogs.hideProgress(activityReference.get().getActivity());

            // fileNames, images and the adapter refresh are updated here on the UI thread.
            if (aBoolean) {
                activityReference.get().images.add(image);
                activityReference.get().fileNames.add(activityReference.get().newPhotoFilePath);
                activityReference.get().adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the grid adapter over the given bitmap list.
     */
    public PhotoAdapter getNewPhotoAdapter(Context context, List<Bitmap> images) {
        return new PhotoAdapter(context, images);
    }

    /**
     * Returns this fragment's tag.
     */
    public String getTheTag() {
        return super.getTag();
    }

    /**
     * Passes 0 as the layout resource because getView inflates its own thumbnail layout; a null
     * bitmap leaves the image empty.
     */
    private class PhotoAdapter extends ArrayAdapter<Bitmap> {
        public PhotoAdapter(Context context, List<Bitmap> images) {
            super(context, 0, images);
        }

        @Override
        public @NonNull View getView(int position, View convertView, ViewGroup parent) {
            Bitmap image = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.grid_item_photos_dialog_photo_thumbnail, parent, false);
            }

            ImageView imageView = (ImageView) convertView.findViewById(R.id.grid_item_photos_dialog_photo_thumbnail_image);
            imageView.setImageBitmap(image);

            return convertView;
        }
    }
}
