/*
 * Shows a feedback form whose issue field is prefilled from the intent's stack_trace extra. Both
 * the submit and the cancel button only close the activity.
 */
package com.valnebex.master;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class FeedbackActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        EditText issueEdit = findViewById(R.id.issue_edit);
        Button submitButton = findViewById(R.id.submit_button);
        Button cancelButton = findViewById(R.id.cancel_button);

        // With no stack_trace extra this is null, and TextView.setText(null) leaves the field
        // empty.
        String stackTrace = getIntent().getStringExtra("stack_trace");
        issueEdit.setText(stackTrace);

        submitButton.setOnClickListener(v -> {
            finish();
        });

        cancelButton.setOnClickListener(v -> finish());
    }
}
