/*
 * Adapts the shared scenario edit screen to creating a scenario: the save button validates the
 * name and opens the second add step, and the delete button is hidden. When that step returns
 * RESULT_OK, the host activity finishes with RESULT_OK. createErrorDialog is a static helper, also
 * used by the scenario list, that shows an error with a single centred OK button.
 */
package com.sollevia.chacondio.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.activity.ScenarioAddPart2Activity;

public class ScenarioAddFragment extends ScenarioMasterEditFragment {
    /**
     * Request code for the second add step. onActivityResult does not check it and acts on any OK
     * result.
     */
    public final static int RC_SCENARIO_EDIT_PART2 = 0;


    public static ScenarioAddFragment newInstance(int scenarioId) {
        ScenarioAddFragment fragment = new ScenarioAddFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_SCENARIO_ID", scenarioId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A name must be non-null and contain at least one non-whitespace character. A
                // null, empty or blank name gets the empty-name error.
                if (mScenarioDetail.getName() != null && !mScenarioDetail.getName().isEmpty() && !mScenarioDetail.getName().replaceAll("\\s+", "").isEmpty()) {
                    // The name must also be at most 25 characters long, contain none of the listed
                    // symbols, and have fewer than three spaces. For example, "Living room lights"
                    // passes, while "Turn on all lights" has three spaces and fails.
                    if (mScenarioDetail.getName().length() <= 25 && !mScenarioDetail.getName().matches(".*[!@#$%^&*=“'].*") && !mScenarioDetail.getName().matches(".* .* .* .*")) {
                        startActivityForResult(ScenarioAddPart2Activity.newIntent(getActivity(), mScenarioDetail), RC_SCENARIO_EDIT_PART2);
                    } else {
                        createErrorDialog(getActivity(), R.string.scenario_add_error_name_incorrect);
                    }
                } else {
                    createErrorDialog(getActivity(), R.string.scenario_add_error_name_empty);
                }
            }
        });
        mDelete = (Button) root.findViewById(R.id.delete);
        // A scenario still being added has nothing to delete.
        mDelete.setVisibility(View.GONE);
        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Finishing with RESULT_OK passes the completed add back to whatever started the host
        // activity. Other results leave this screen open.
        if (resultCode == Activity.RESULT_OK) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    public static AlertDialog createErrorDialog(Context context, int msgResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.error);
        builder.setMessage(msgResId);
        // The empty listener still closes the dialog, as any AlertDialog button does.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog dialog = builder.create();
        // The dialog must be shown before getButton returns the button, so the centring is applied
        // afterwards. The cast assumes the button sits in a LinearLayout.
        dialog.show();
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
        positiveButtonLL.gravity = Gravity.CENTER;
        positiveButton.setLayoutParams(positiveButtonLL);
        return dialog;

    }
}
