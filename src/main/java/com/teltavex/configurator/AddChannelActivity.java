/*
 * Lets a user submit a channel with a name, a main URL, up to three extra URLs, a category, a
 * language and a gallery icon. Tapping add validates the form, sets checkPending and calls
 * checkChannelExists, which queries channels by exact name. A match gets the URL in its first free
 * extra slot; no match calls uploadChannel, which stores the icon in Firebase Storage and then
 * writes the record under channels/<millis>. loadNextChannelNumber, started in onCreate, supplies
 * the channel number. While MyApplication.userRegistered is false, a dialog feeds names to
 * checkUsername, which registers the device under users/<device id>.
 */
package com.teltavex.configurator;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AddChannelActivity extends AppCompatActivity {
    /**
     * Recipient of the mail composed from the Blocked dialog.
     */
    static String supportEmail = "contact@support.example";
    /**
     * onActivityResult acts only on results carrying this request code.
     */
    int pickRequestCode = 156;
    /**
     * urlInput is the required main URL; urlInput1, urlInput2 and urlInput3 map to the optional
     * url2, url3 and url4 fields.
     */
    EditText nameInput, urlInput, urlInput1, urlInput2, urlInput3;
    AppCompatSpinner languageSpinner, categorySpinner;
    Button addButton;
    /**
     * Stays "1" until loadNextChannelNumber reads a channel_no, so the first channel ever added is
     * number 1.
     */
    String channelNo = "1";
    /**
     * Entry 0 of each array is a prompt, not a value; the add handler requires a selected position
     * above 0.
     */
    String[] categories = {"Select category", "News", "Sports", "Religious", "Music", "Information", "Entertainment & Kids", "Users Requests"};
    String[] languages = {"Select Language", "English", "French", "Spanish", "Italian", "German", "Portuguese"};
    ProgressWheel progressWheel;
    FloatingActionButton photoButton;
    ImageView imageView;
    String imagePath, imageUrl;
    Bitmap channelIcon;
    /**
     * checkPending lets the persistent listener in checkChannelExists act on only one callback per
     * add tap.
     */
    boolean imageSelected, checkPending;
    /**
     * Kept as a field so both upload listeners can dismiss the same dialog.
     */
    MaterialDialog progressDialog;



    /**
     * tempRef is the database root and tempId the millisecond key. The icon goes to
     * channels/<tempId>.jpg, so the file and the record share that id. channelIcon must be
     * non-null, which the add handler checks before any of this runs.
     */
    void uploadChannel(final DatabaseReference tempRef, final String tempId) {
        // progress(true, 0) makes an indeterminate spinner; it is dismissed on both failure and
        // success.
        progressDialog = new MaterialDialog.Builder(AddChannelActivity.this)
                .title("Upload Channel")
                .content("Please wait...")
                .progress(true, 0)
                .show();

        StorageReference channelIconRef = FirebaseStorage.getInstance().getReference().child("channels" + "/" + tempId + ".jpg");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        channelIcon.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();
        UploadTask uploadTask = channelIconRef.putBytes(data);
        // A failed upload writes nothing to the database, so the user can tap add again.
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                progressWheel.setVisibility(View.GONE);
                addButton.setVisibility(View.VISIBLE);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(AddChannelActivity.this, "Please try again", Toast.LENGTH_LONG).show();
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // The download URL from the snapshot becomes the record's image field.
                imageUrl = String.valueOf(taskSnapshot.getDownloadUrl());
                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
                Date date = new Date();
                // Each field is its own setValue, so the record appears piece by piece. id repeats
                // tempId inside the record, and checkChannelExists later reads it to find the key.
                tempRef.child("channels").child(tempId).child("updated").setValue((Object) format.format(date));
                tempRef.child("channels").child(tempId).child("url").setValue((Object) urlInput.getText().toString());
                tempRef.child("channels").child(tempId).child("name").setValue((Object) nameInput.getText().toString());
                // channelNo is whatever loadNextChannelNumber last set; if its listener has not
                // answered yet, this is still "1".
                tempRef.child("channels").child(tempId).child("channel_no").setValue((Object) channelNo);
                tempRef.child("channels").child(tempId).child("id").setValue((Object) tempId);
                tempRef.child("channels").child(tempId).child("username").setValue((Object) MyApplication.username);
                // A new channel starts with broken 0 and status false.
                tempRef.child("channels").child(tempId).child("broken").setValue(Integer.valueOf(0));
                tempRef.child("channels").child(tempId).child("status").setValue(Boolean.valueOf(false));
                tempRef.child("channels").child(tempId).child("image").setValue((Object) imageUrl);
                // Spinner text is stored, and the prompt entries can never be saved because the
                // add handler rejects position 0.
                tempRef.child("channels").child(tempId).child("language").setValue((Object) languageSpinner.getSelectedItem().toString());
                tempRef.child("channels").child(tempId).child("category").setValue((Object) categorySpinner.getSelectedItem().toString());
                // Blank or whitespace-only extra URLs are left out entirely rather than stored
                // empty; for example, filling only the third extra box writes url4 with no url2 or
                // url3.
                if (urlInput1.getText().toString().trim().length() > 0) {
                    tempRef.child("channels").child(tempId).child("url2").setValue((Object) urlInput1.getText().toString());
                }
                if (urlInput2.getText().toString().trim().length() > 0) {
                    tempRef.child("channels").child(tempId).child("url3").setValue((Object) urlInput2.getText().toString());
                }
                if (urlInput3.getText().toString().trim().length() > 0) {
                    tempRef.child("channels").child(tempId).child("url4").setValue((Object) urlInput3.getText().toString());
                }
                progressWheel.setVisibility(View.GONE);
                addButton.setVisibility(View.VISIBLE);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The Saving toast and the delayed success toast follow the write calls without
                // waiting for them to finish.
                Toast.makeText(AddChannelActivity.this, "Saving...", Toast.LENGTH_SHORT).show();
                // The Handler is created on the main thread, where success listeners run by
                // default, so the delayed toast and back navigation also run there two seconds
                // later.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AddChannelActivity.this, "Channel added successfully!", Toast.LENGTH_SHORT).show();
                        // Closes this screen back to the previous one once the delay has passed.
                        AddChannelActivity.this.onBackPressed();
                    }
                }, 2000);
            }
        });


    }


    /**
     * Looks up userName among users. When no match is reported, the name and device id are stored
     * under users/<device id>, and MyApplication.userRegistered is set so neither this check nor
     * the dialog in onCreate runs again. When the name is taken, the dialog reopens and the new
     * input goes back through this method.
     */
    void checkUsername(final String userName) {
        final DatabaseReference tempref = FirebaseDatabase.getInstance().getReference();
        tempref.child("users").orderByChild("username").equalTo(userName).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Replies arriving after registration has already succeeded are ignored.
                if (!MyApplication.userRegistered) {
                    if (!dataSnapshot.exists()) {
                        MyApplication.userRegistered = true;
                        // The device id keys the record, so a later write for the same device
                        // replaces its username.
                        tempref.child("users").child(Prefs.getDeviceId(AddChannelActivity.this)).child("username").setValue((Object) userName);
                        tempref.child("users").child(Prefs.getDeviceId(AddChannelActivity.this)).child("device_id").setValue((Object) Prefs.getDeviceId(AddChannelActivity.this));
                    } else {
                        Toast.makeText(AddChannelActivity.this, "Username already exists!", Toast.LENGTH_SHORT).show();
                        new MaterialDialog.Builder(AddChannelActivity.this)
                                .title("Create Username")
                                .content("Please enter a username")
                                .inputType(InputType.TYPE_CLASS_TEXT)
                                .input(R.string.input_hint_username, R.string.input_prefill, new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(MaterialDialog dialog, CharSequence input) {
                                        checkUsername(input.toString());
                                    }
                                })
                                .show();
                    }
                }
            }

            // A cancelled query leaves userRegistered false, so the dialog reappears the next time
            // this screen is created.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    void loadNextChannelNumber() {
        final DatabaseReference tempRef = FirebaseDatabase.getInstance().getReference();
        // orderByKey with limitToLast(1) returns the child with the greatest key. Keys written by
        // uploadChannel are millisecond strings, which sort in time order while they have the same
        // number of digits, so that child is the most recently added channel.
        tempRef.child("channels").orderByKey().limitToLast(1).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    for (DataSnapshot snap : dataSnapshot.getChildren()) {
                        Log.d("Snap", "Shot " + snap);
                        // Example: a last channel_no of "41" gives channelNo "42". A missing or
                        // non-numeric channel_no throws here and is caught, leaving channelNo as
                        // it was.
                        int nextChannel = Integer.parseInt(snap.child("channel_no").getValue().toString()) + 1;
                        channelNo = String.valueOf(nextChannel);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // On cancellation, channelNo keeps its last value.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    void checkChannelExists() {
        Toast.makeText(this, "Checking if channel exists...", Toast.LENGTH_SHORT).show();
        final DatabaseReference tempRef = FirebaseDatabase.getInstance().getReference();
        // The query matches the name exactly, including case and surrounding spaces, and
        // limitToLast(1) caps the result at one record.
        tempRef.child("channels").orderByChild("name").equalTo(nameInput.getText().toString()).limitToLast(1).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // If the name matches, the first empty slot among url2, url3 and url4 on that
                    // record gets the entered URL. If all three are present, only the toast
                    // appears. With no match, a new channel is uploaded instead.
                    if (dataSnapshot.exists() && checkPending) {
                        // The listener stays registered, and the URL write below changes the
                        // matched record, firing it again; clearing checkPending makes that second
                        // call do nothing.
                        for (DataSnapshot snap : dataSnapshot.getChildren()) {
                            Log.d("Snap", "Shot " + snap);
                            if (!snap.hasChild("url2")) {
                                // The record's id child is used as its key, which matches for
                                // records written by uploadChannel.
                                tempRef.child("channels").child(snap.child("id").getValue().toString()).child("url2").setValue((Object) urlInput.getText().toString());
                            } else if (!snap.hasChild("url3")) {
                                tempRef.child("channels").child(snap.child("id").getValue().toString()).child("url3").setValue((Object) urlInput.getText().toString());
                            } else if (!snap.hasChild("url4")) {
                                tempRef.child("channels").child(snap.child("id").getValue().toString()).child("url4").setValue((Object) urlInput.getText().toString());
                            }
                            Toast.makeText(AddChannelActivity.this, "Channel already exist!", Toast.LENGTH_SHORT).show();
                            checkPending = false;
                        }
                    } else if (checkPending) {
                        // Cleared before the upload so that a later callback from this listener,
                        // such as one caused by the new record's matching name, does not start a
                        // second upload.
                        checkPending = false;
                        final DatabaseReference tempRef = FirebaseDatabase.getInstance().getReference();
                        // The key is the current epoch milliseconds as text, also used for the
                        // icon file name.
                        String tempId = "" + System.currentTimeMillis();
                        uploadChannel(tempRef, tempId);
                    }
                } catch (Exception e) {
                    // If a matched record lacks an id child, the exception lands here before
                    // checkPending is cleared, so a later callback of this listener can still act.
                    e.printStackTrace();
                }
            }

            // A cancelled query leaves checkPending true and uploads nothing.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Cancelled picks, other request codes and null data leave the current icon unchanged.
            if (requestCode == pickRequestCode && resultCode == RESULT_OK
                    && data != null) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // The DATA column gives a file path that BitmapFactory decodes; an empty cursor
                // throws and reaches the catch.
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    imagePath = cursor.getString(columnIndex);
                    cursor.close();
                    // imageSelected turns true before decoding, so it can be true while
                    // channelIcon is null; the add handler tests channelIcon, not this flag.
                    imageSelected = true;
                    Matrix matrix = new Matrix();
                    matrix.postScale(.5f, .5f);
                    channelIcon = BitmapFactory.decodeFile(imagePath);
                    imageView.setImageBitmap(channelIcon);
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
        setContentView(R.layout.activity_add_channel);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setStatusBarColor exists only from API 21, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is
        // needed for the colour to be drawn.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
        nameInput = (EditText) findViewById(R.id.name);
        urlInput1 = (EditText) findViewById(R.id.input_url1);
        urlInput2 = (EditText) findViewById(R.id.input_url2);
        urlInput = (EditText) findViewById(R.id.input_url);
        urlInput3 = (EditText) findViewById(R.id.input_url3);
        addButton = (Button) findViewById(R.id.add_review);
        languageSpinner = (AppCompatSpinner) findViewById(R.id.channelLanguage);
        categorySpinner = (AppCompatSpinner) findViewById(R.id.category);
        imageView = (ImageView) findViewById(R.id.image);
        progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        TextView tutorial = (TextView) findViewById(R.id.tutorial);
        tutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens MyApplication.activationVideoLink as a link. With no app able to view it, a toast
                // appears instead of a crash.
                Uri uri = Uri.parse(MyApplication.activationVideoLink);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(AddChannelActivity.this, "Browser Not Installed!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, categories);
        ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, languages);
        categorySpinner.setAdapter(categoryAdapter);
        languageSpinner.setAdapter(languageAdapter);
        photoButton = (FloatingActionButton) findViewById(R.id.photo_button);
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // The chosen image returns to onActivityResult with pickRequestCode.
                    startActivityForResult(pickPhoto, pickRequestCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A lookup starts only when all five checks pass; otherwise the first failing
                // check, in the order name, URL, icon, category, language, gets a message. For
                // example, an empty name with no icon shows only the name error.
                if (nameInput.getText().toString().trim().length() > 0 && urlInput.getText().toString().trim().length() > 0 && channelIcon != null && categorySpinner.getSelectedItemPosition() > 0 && languageSpinner.getSelectedItemPosition() > 0) {
                    // Set before the query so that the first callback of the new listener is the
                    // one that acts.
                    checkPending = true;
                    checkChannelExists();
                } else if (nameInput.getText().toString().trim().length() <= 0) {
                    nameInput.setError("Please enter channel name");
                } else if (urlInput.getText().toString().trim().length() <= 0) {
                    urlInput.setError("Please enter channel url");
                } else if (channelIcon == null) {
                    Toast.makeText(AddChannelActivity.this, "Please add channel icon", Toast.LENGTH_SHORT).show();
                } else if (categorySpinner.getSelectedItemPosition() == 0) {
                    Toast.makeText(AddChannelActivity.this, "Please select channel category", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(AddChannelActivity.this, "Please select channel language", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Started here so channelNo is usually updated before the user can finish the form.
        loadNextChannelNumber();
        // Shown until checkUsername accepts a name and sets userRegistered.
        if (!MyApplication.userRegistered) {
            // The input box is prefilled from R.string.input_prefill, and the callback passes the
            // text to checkUsername as typed, without trimming.
            new MaterialDialog.Builder(AddChannelActivity.this)
                    .title("Create Username")
                    .content("Please enter a username")
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .input(R.string.input_hint_username, R.string.input_prefill, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                            checkUsername(input.toString());
                        }
                    })
                    .show();
        }
        // When MyApplication.blocked is true, a "Blocked" dialog appears. One button leaves the
        // screen and the other composes a mail with the device id and username.
        if (MyApplication.blocked) {
            // cancelable(false) stops back presses and outside taps from closing the dialog, so
            // one of its two buttons must be used.
            new MaterialDialog.Builder(this)
                    .title("Blocked")
                    .content("Sorry this username is blocked by admin, due to some suspicious activity, please contact us for more information.")
                    .positiveText("Contact")
                    .negativeText("Cancel")
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Leaves this screen instead of only closing the dialog.
                            onBackPressed();
                        }
                    })
                    .cancelable(false)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            try {
                                // ACTION_SENDTO with a mailto Uri limits the targets to mail apps;
                                // the catch shows a toast if starting the chooser throws.
                                Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                        "mailto", supportEmail, null));
                                email.putExtra(Intent.EXTRA_SUBJECT, "Device Blocked");
                                // The body carries the device id from Prefs and
                                // MyApplication.username so the recipient can identify the
                                // account.
                                email.putExtra(Intent.EXTRA_TEXT, "Device : " + Prefs.getDeviceId(AddChannelActivity.this) + " Username : " + MyApplication.username);
                                startActivity(Intent.createChooser(email, "Send email..."));
                            } catch (Exception e) {
                                Log.e("Error", "No Sending app");
                                Toast.makeText(AddChannelActivity.this, "You will need an email client to send email to us", Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .show();
        }

    }
}
