/*
 * Inflates the contact layout and wires its two buttons, each handler reading the views it
 * captured when the view was created. The chat button opens MyApplication.chatUrl with an
 * ACTION_VIEW intent. The send button first checks that both fields hold text, and only then opens
 * an email chooser. Any failure to start an activity is caught and reported with a toast, so the
 * screen stays open.
 */
package com.teltavex.configurator;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Contact screen with two actions: open MyApplication.chatUrl in a browser, or send an email with
 * a subject and body to supportEmail.
 */
public class ContactFragment extends Fragment {
    /**
     * Static, so every instance shares it. The send handler reads it at click time, so a change
     * made before the click is the address that gets used.
     */
    static String supportEmail="contact@mail.example";

    /**
     * Kept public and empty because the framework recreates fragments through the no-argument
     * constructor.
     */
    public ContactFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view=inflater.inflate(R.layout.fragment_contact, container,false);
        // The layouts display field errors, while the EditTexts inside them supply the text. All
        // four are final so the anonymous listeners can capture them.
        final TextInputLayout subjectLayout = (TextInputLayout) view.findViewById(R.id.subject_layout);
        final TextInputLayout queryLayout = (TextInputLayout) view.findViewById(R.id.query_layout);
        final EditText subjectInput = (EditText) view.findViewById(R.id.subject);
        final EditText contentInput = (EditText) view.findViewById(R.id.content);
        Button chatBtn=(Button)view.findViewById(R.id.chat);
        Button sendBtn=(Button)view.findViewById(R.id.send);
        chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
             try
             {
                 // If no app can handle the URI, startActivity throws, and the catch shows the
                 // toast.
                 Intent i = new Intent(Intent.ACTION_VIEW);
                 i.setData(Uri.parse(MyApplication.chatUrl));
                 startActivity(i);
             }
             catch (Exception e)
             {
                 e.printStackTrace();
                 Toast.makeText(getContext(), "No web browser installed!",Toast.LENGTH_SHORT).show();
             }
            }
        });
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty means zero characters, so a subject of only spaces passes. When either
                // field is empty, nothing is sent, and each error is set or cleared on its own, so
                // correcting one field removes its old message.
                if(subjectInput.getText().toString().equals("") || contentInput.getText().toString().equals(""))
                {
                    if(subjectInput.getText().toString().equals(""))
                    {
                        subjectLayout.setError("Please enter a subject");
                    }
                    else
                    {
                        subjectLayout.setError(null);
                    }
                    if(contentInput.getText().toString().equals(""))
                    {
                        queryLayout.setError("Please enter your query");
                    }
                    else
                    {
                        queryLayout.setError(null);
                    }
                }
                else {
                    try {

                        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle
                        // email addresses.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                                Uri.fromParts("mailto", supportEmail, null));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectInput.getText().toString());
                        emailIntent.putExtra(Intent.EXTRA_TEXT, contentInput.getText().toString());
                        startActivity(Intent.createChooser(emailIntent, "Send email..."));

                    } catch (Exception e) {
                        Log.e("Error", "No Sending app");
                        Toast.makeText(getActivity(), "You will need an email client to send email to us", Toast.LENGTH_LONG).show();

                    }
                }

            }
        });

		return view;
    }

}
