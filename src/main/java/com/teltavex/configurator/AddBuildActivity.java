/*
 * Collects a build's name, URL, author, size and picture, then uploads the picture as a JPEG to
 * Firebase Storage. Once that upload succeeds, it writes the build's fields to the Realtime
 * Database. The picture comes from a gallery pick whose result onActivityResult decodes into the
 * image field and the imageSelected flag, which the add button's handler reads. A timestamp taken
 * at click time names both the storage file builds/<timestamp>.jpg and the database key, so the
 * two can be matched. Write storage permission is checked when the screen is created.
 */
package com.teltavex.configurator;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AddBuildActivity extends AppCompatActivity {
    /**
     * Request code sent with the storage permission request; a matching permission result carries
     * the same value.
     */
    int permissionRequestCode = 10;
    Button addButton;
    /**
     * onActivityResult acts only on results carrying this code.
     */
    int pickImageRequestCode = 156;
    /**
     * Written as the approved value of every new build.
     */
    int status = 0;
    /**
     * Used as the string "0" for rating and downloads, and as the size when none is typed.
     */
    String defaultValue = "0";
    ProgressWheel progressWheel;
    /**
     * imageSelected gates the upload: the add handler does nothing beyond validation unless it is
     * true.
     */
    boolean enabled = true, imageSelected;
    Bitmap image;
    String imagePath;
    String buildName, authorName, buildUrl;
    EditText nameInput, urlInput, authorInput,sizeInput;
    TextInputLayout nameLayout, urlLayout, authorNameLayout;
    ImageView imageView;

    private void requestStoragePermission() {
        android.util.Log.i("TAG", "CAMERA permission has NOT been granted. Requesting permission.");

        if (ActivityCompat.shouldShowRequestPermissionRationale(AddBuildActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Explain why the storage permission is needed before asking again,
            // e.g. if the user has previously denied it.
            android.util.Log.i("TAG",
                    "Displaying camera permission rationale to provide additional context.");
            // The snackbar stays until dismissed (LENGTH_INDEFINITE), and the request only goes
            // out when its ok action is tapped.
            Snackbar.make(findViewById(R.id.rootView), "Please press ok to grant permissions in order to add post",
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction("ok", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(AddBuildActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},permissionRequestCode);
                        }
                    })
                    .show();
        } else {

            // Storage permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},permissionRequestCode);
        }
    }

    void checkStoragePermission() {

        // With permission already granted, only a log line is written and no request is made.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            requestStoragePermission();

        } else {

            android.util.Log.i("Camera",
                    "CAMERA permission has already been granted. Displaying camera preview.");


        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Cancelled picks, other request codes and null data leave the current image in place.
            if (requestCode == pickImageRequestCode && resultCode == RESULT_OK
                    && data != null) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // The MediaStore DATA column gives a file path that BitmapFactory can decode
                // directly; a null cursor skips the update silently.
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                if (cursor != null) {
                    // A failure here, such as an empty cursor, lands in the catch below and shows
                    // the retry toast.
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    imagePath = cursor.getString(columnIndex);
                    cursor.close();
                    Matrix matrix = new Matrix();
                    matrix.postScale(.5f,.5f);
                    image = BitmapFactory.decodeFile(imagePath);
                    // Only an image that decodes counts as chosen.
                    imageSelected = image != null;
                    // On a failed decode, the view is cleared with a null bitmap and imageSelected
                    // becomes false.
                    imageView.setImageBitmap(image);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Please try again", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_build);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Add Build");
        FloatingActionButton photo = (FloatingActionButton) findViewById(R.id.photo_button);

        imageView = (ImageView) findViewById(R.id.image);

        addButton = (Button) findViewById(R.id.add_review);
        nameInput = (EditText) findViewById(R.id.name);
        urlInput = (EditText) findViewById(R.id.input_url);
        authorInput = (EditText) findViewById(R.id.author_name);
        sizeInput = (EditText) findViewById(R.id.size);
        nameLayout = (TextInputLayout) findViewById(R.id.input_name);
        urlLayout = (TextInputLayout) findViewById(R.id.input_url_layout);
        authorNameLayout = (TextInputLayout) findViewById(R.id.author_name_layout);
        progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // ACTION_PICK on the external images URI opens a gallery picker whose choice
                    // returns to onActivityResult with pickImageRequestCode.
                    Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(pickPhoto, pickImageRequestCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
                // The current epoch milliseconds as a decimal string; it becomes the key for both
                // the image file and the database record.
                String timestamp = "" + System.currentTimeMillis();
                // The form is rejected when name or URL is empty, or when author, size and image
                // are all missing; each missing piece then gets its own message.
                if (nameInput.getText().toString().equals("")
                        || urlInput.getText().toString().equals("") || (authorInput.getText().toString().equals("") && sizeInput.getText().toString().equals("") && !imageSelected)) {
                    if (nameInput.getText().toString().equals("")) {
                        nameLayout.setError("Please enter your name");
                    } else nameLayout.setError(null);
                    if (sizeInput.getText().toString().equals("")) {
                        Snackbar.make(findViewById(R.id.rootView), "Specify Build Size", Snackbar.LENGTH_SHORT).show();
                    }

                    if (urlInput.getText().toString().equals("")) {
                        urlLayout.setError("Please enter your review");
                    } else {
                        urlLayout.setError(null);
                    }
                    if (authorInput.getText().toString().equals("")) {
                        authorNameLayout.setError("Please enter author name");
                    } else authorNameLayout.setError(null);

                    if (!imageSelected) {
                        Snackbar.make(findViewById(R.id.rootView), "Please choose build image", Snackbar.LENGTH_SHORT).show();
                    }
                } else {

                    // Input that passes validation without an image does nothing: with name "A",
                    // URL "u", author empty, size "5" and no image, the condition above is false
                    // and this branch is skipped with no message.
                    if (imageSelected) {
                        progressWheel.setVisibility(View.GONE);
                        addButton.setVisibility(View.VISIBLE);
                        authorName = authorInput.getText().toString();
                        buildName = nameInput.getText().toString();
                        buildUrl = urlInput.getText().toString();
                        // The image goes to storage and the build under builds/<timestamp>, unapproved
                        // (status 0) until an admin approves it.
                        final DatabaseReference buildRef = databaseReference.child("builds").child(timestamp);
                        // A build with no size given is stored as 0 MB, so it still reads as a number.
                        final String size = sizeInput.getText().toString().isEmpty() ? defaultValue : sizeInput.getText().toString();
                        // Encodes the whole bitmap as JPEG at quality 100 into memory before the
                        // upload starts.
                        ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
                        image.compress(Bitmap.CompressFormat.JPEG, 100, imageBytes);
                        FirebaseStorage.getInstance().getReference().child("builds/" + timestamp + ".jpg").putBytes(imageBytes.toByteArray())
                                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                        // Every field is a separate setValue, so readers may
                                        // briefly see a build with only some fields; the record is
                                        // written only after the image upload succeeds.
                                        buildRef.child("image").setValue(String.valueOf(taskSnapshot.getDownloadUrl()));
                                        buildRef.child("approved").setValue(status);
                                        buildRef.child("rating").setValue(defaultValue);
                                        buildRef.child("size").setValue(size);
                                        buildRef.child("author").setValue(authorName);
                                        // id repeats the key, the timestamp, inside the record.
                                        buildRef.child("id").setValue(buildRef.getKey());
                                        // Pattern yyyy/MM/dd in the device's default time zone.
                                        buildRef.child("updated").setValue(new SimpleDateFormat("yyyy/MM/dd").format(new Date()));
                                        buildRef.child("downloads").setValue(defaultValue);
                                        buildRef.child("url").setValue(buildUrl);
                                        buildRef.child("name").setValue(buildName);
                                    }
                                });

                        // The success snackbar, toast and back navigation run right after the
                        // upload is started; they do not wait for the success listener above.
                        try {
                            Snackbar.make(findViewById(R.id.rootView), "Build was uploaded successfully!",
                                    Snackbar.LENGTH_LONG).show();
                        } catch (Exception e) {
                        }
                        Toast.makeText(AddBuildActivity.this, "Build was uploaded successfully!", Toast.LENGTH_SHORT).show();
                        // The upload and its listener are not tied to this activity, so the
                        // database writes still happen after the screen closes if the upload
                        // succeeds.
                        onBackPressed();

                    }

                }
            }
        });
        // Runs on every create, including after rotation, so the request or the rationale can
        // reappear.
        checkStoragePermission();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Calls MyApplication.setPaused on every pause; onResume makes the matching setResumed
        // call, so MyApplication is told each time this screen leaves and re-enters the
        // foreground.
        MyApplication.setPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.setResumed();
    }
}
