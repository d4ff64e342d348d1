/*
 * Shows a fixed list of five settings rows, each reading from and writing to Preferences. Row 0
 * shows the default output directory; tapping it opens a directory chooser, and onActivityResult
 * stores the choice and refreshes that row. Row 1 shows an upgrade prompt, row 2 opens a
 * conversion speed test dialog, row 3 toggles replacing existing files, and row 4 opens the
 * credits screen. Each holder records its position in bind, and onClick acts on that position.
 */
package com.velvedex.android.jsonconverter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

public class SettingsFragment extends androidx.fragment.app.Fragment {

    /**
     * The flag is read back in bind and decides whether row 1's text is shown.
     */
    public static SettingsFragment newInstance(boolean hasPurchased) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("BUNDLE_HAS_PURCHASED", hasPurchased);
        fragment.setArguments(bundle);
        return fragment;
    }

    private SettingsAdapter adapter;
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        recyclerView = view.findViewById(R.id.settings_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new SettingsAdapter();
        recyclerView.setAdapter(adapter);

        // The host must be an androidx.appcompat.app.AppCompatActivity, otherwise this cast throws
        // ClassCastException.
        androidx.appcompat.app.AppCompatActivity appcompatActivity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        appcompatActivity.getSupportActionBar().setTitle(R.string.settings);
        appcompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a directory returned with result code 1 is stored.
        if (resultCode != Activity.RESULT_OK && resultCode != DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED)
            return;

        // Request code 0 is the one used when the directory row starts the chooser.
        if (requestCode == 0) {
            if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
                String dir = data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR);
                Preferences.putString("STRING_DEFAULT_DIRECTORY", getActivity(), dir);

                // Rebinds row 0 so its subtitle shows the newly stored directory.
                adapter.notifyItemChanged(0);
            }
        }

    }

    class SettingsAdapter extends  RecyclerView.Adapter<SettingsViewHolder> {

        @Override
        public void onBindViewHolder(SettingsViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(SettingsFragment.this.getActivity()).inflate(R.layout.item_fragment_settings, parent,
                    false);

            return new SettingsViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // Fixed at five, matching the position branches 0 to 4 in bind and onClick.
            return 5;
        }
    }

    class SettingsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View textLayout;
        private TextView titleText;
        private TextView subtitleText;
        private Switch switchView;

        private ImageView dividerView;
        /**
         * Recorded in bind so that onClick acts on the row this holder currently shows.
         */
        private int position;

        public SettingsViewHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.settings_main_text);
            subtitleText = itemView.findViewById(R.id.settings_secondary_text);
            dividerView = itemView.findViewById(R.id.divider_line_bottom_settings);
            textLayout = itemView.findViewById(R.id.layout_text_settings);
            switchView = itemView.findViewById(R.id.settings_switch);

            itemView.setOnClickListener(this);
        }

        private void bind(int position) {
            this.position = position;

            // Holders are reused across rows, so each branch sets the text-layout and switch
            // visibility again, and the subtitle shows unless a branch hides it.
            subtitleText.setVisibility(View.VISIBLE);
            if (position == 0) {
                textLayout.setVisibility(View.VISIBLE);
                titleText.setText(R.string.settings_directory_main);
                subtitleText.setText(Preferences.getString("STRING_DEFAULT_DIRECTORY", SettingsFragment.this.getActivity()));
                switchView.setVisibility(View.GONE);
            } else if (position == 1) {
                boolean hasPurchased = SettingsFragment.this.getArguments().getBoolean("BUNDLE_HAS_PURCHASED");
                // Once purchased, the upgrade row's text is hidden.
                if (!hasPurchased)
                    textLayout.setVisibility(View.VISIBLE);
                else
                    textLayout.setVisibility(View.GONE);

                titleText.setText("Upgrade to PRO");
                subtitleText.setVisibility(View.GONE);
                switchView.setVisibility(View.GONE);
            } else if (position == 2) {
                textLayout.setVisibility(View.VISIBLE);
                titleText.setText(R.string.test_convert_speed_settings);
                subtitleText.setText(R.string.test_convert_speed_settings_desc);
                switchView.setVisibility(View.GONE);
            } else if (position == 3) {
                textLayout.setVisibility(View.VISIBLE);
                titleText.setText(R.string.settings_replace_file_title);
                subtitleText.setText(R.string.settings_replace_file_desc);
                switchView.setVisibility(View.VISIBLE);

                // The switch starts from the stored value, and each toggle writes the new state
                // back under the same key.
                switchView.setChecked(Preferences.getBoolean("IS_REPLACE_EXISTING_FILE",
                        SettingsFragment.this.getActivity()));
                switchView.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Preferences.putBoolean("IS_REPLACE_EXISTING_FILE", SettingsFragment.this.getActivity(), isChecked);
                    }
                });
            } else if (position == 4) {
                textLayout.setVisibility(View.VISIBLE);
                titleText.setText(R.string.settings_credits);
                subtitleText.setVisibility(View.GONE);
                switchView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            if (position == 0) {
                final Intent chooserIntent = new Intent(SettingsFragment.this.getActivity(), DirectoryChooserActivity.class);

                final net.rdrei.android.dirchooser.DirectoryChooserConfig.Builder configBuilder = net.rdrei.android.dirchooser.DirectoryChooserConfig.builder();
                // Sets up the chooser with a preset name for a new folder, and allows read-only
                // folders and renaming the new folder.
                configBuilder.newDirectoryName("DirChooserSample");
                configBuilder.allowReadOnlyDirectory(true);
                configBuilder.allowNewDirectoryNameModification(true);

                chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, configBuilder.build());

                //Activate the intent to choose a directory.
                SettingsFragment.this.startActivityForResult(chooserIntent, 0);
            } else if (position == 2) {
                androidx.fragment.app.FragmentManager fragmentManager = SettingsFragment.this.getFragmentManager();
                SpeedTestDialog testDialog = SpeedTestDialog.newInstance();
                // The dialog gets this fragment as its target with request code 1;
                // onActivityResult acts only on request code 0.
                testDialog.setTargetFragment(SettingsFragment.this, 1);
                testDialog.show(fragmentManager, "DIALOG_TEST_CONVERT_SPEED");
            } else if (position == 4) {
                Intent intent = ActivityCredits.newIntent(SettingsFragment.this.getActivity());

                SettingsFragment.this.startActivity(intent);
            } else if (position == 1) {
                // Returns RESULT_OK with EXTRA_PURCHASE_REQUEST set to true, then closes the host
                // activity so its caller can handle the request.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("EXTRA_PURCHASE_REQUEST", true);
                SettingsFragment.this.getActivity().setResult(Activity.RESULT_OK, resultIntent);

                SettingsFragment.this.getActivity().finish();
            }
        }
    }

}
