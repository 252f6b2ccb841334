/*
 * Shows the question layout as a full Activity whose only interactive element, the back001 view,
 * closes it; onCreate sets the content and wires that view to onClick.
 */
package com.privano.gxy.index;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.privano.gxy.R;

public class QuestionFragment extends Activity implements View.OnClickListener {
    View question;

    public static QuestionFragment newInstance() {
        return new QuestionFragment();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_question);
        findViewById(R.id.back001).setOnClickListener(this);
    }

    private void init() {
        question.findViewById(R.id.back001).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // The back view finishes the activity; any other clicked id is ignored.
            case R.id.back001:
                finish();
                break;
            default:
                break;
        }
    }
}
