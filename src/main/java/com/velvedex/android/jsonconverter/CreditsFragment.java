/*
 * Shows a credits screen: it sets the host's action bar title and up arrow, then fills a
 * RecyclerView with three fixed rows, each pairing an icon image and title with author and
 * icon-link text whose links can be tapped.
 */
package com.velvedex.android.jsonconverter;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CreditsFragment extends androidx.fragment.app.Fragment {

    private RecyclerView recyclerView;

    public static CreditsFragment newInstance() {
        return new CreditsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_credits, parent, false);

        // The host must be an AppCompatActivity with a support action bar set, or the cast or the
        // getSupportActionBar() call fails.
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(R.string.toolbar_credits);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = view.findViewById(R.id.recycler_credits);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new CreditsAdapter());

        // Draws a divider between rows, matching the vertical orientation of the layout manager
        // above.
        androidx.recyclerview.widget.DividerItemDecoration itemDecoration = new androidx.recyclerview.widget.DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        return view;
    }

    /**
     * Serves a fixed list; row content comes only from CreditsViewHolder.bind(), with no backing
     * data set.
     */
    class CreditsAdapter extends RecyclerView.Adapter<CreditsViewHolder>{

        @Override
        public CreditsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.item_credits, parent, false);
            return new CreditsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CreditsViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            // Must stay equal to the number of cases in CreditsViewHolder.bind(); with 3 rows,
            // positions 0, 1 and 2 each reach a case.
            return 3;
        }
    }

    /**
     * Caches the four views of one item_credits row so bind() can refill them when the row is
     * recycled.
     */
    class CreditsViewHolder extends RecyclerView.ViewHolder{

        private TextView authorLink;
        private TextView iconTitle;
        private ImageView iconImage;
        private TextView iconLink;

        public CreditsViewHolder(View itemView) {
            super(itemView);

            authorLink = itemView.findViewById(R.id.credit_author_link);
            iconLink = itemView.findViewById(R.id.text_icon_link);
            iconImage = itemView.findViewById(R.id.credit_img_icon);
            iconTitle = itemView.findViewById(R.id.credit_icon_title);
        }

        /**
         * Sets all four views for the given position, so a recycled holder shows nothing left over
         * from its previous row.
         */
        private void bind(int position){

            // LinkMovementMethod lets links inside these texts respond to taps; it is set on every
            // bind, before the text is replaced.
            authorLink.setMovementMethod(LinkMovementMethod.getInstance());
            iconLink.setMovementMethod(LinkMovementMethod.getInstance());

            // Position 0 credits the JSON file icon, 1 the star icon and 2 the sale image, each
            // with its own author and link string.
            switch (position){
                case 0:
                    iconTitle.setText(R.string.credits_file_name);
                    iconImage.setImageResource(R.drawable.credits_json_file);
                    authorLink.setText(R.string.credits_file_auth_name);
                    iconLink.setText(R.string.credits_file_icon_link);
                    break;
                case 1:
                    iconTitle.setText(R.string.credits_star_name);
                    iconImage.setImageResource(R.drawable.credits_star_blue);
                    authorLink.setText(R.string.credits_rate_star_auth_name);
                    iconLink.setText(R.string.credits_rate_star_icon_link);
                    break;
                case 2:
                    iconTitle.setText(R.string.credits_sale_name);
                    iconImage.setImageResource(R.drawable.img_sale_blue);
                    authorLink.setText(R.string.credits_sale_auth_name);
                    iconLink.setText(R.string.credits_sale_icon_link);
                    break;
            }
        }
    }
}
