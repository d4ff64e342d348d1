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

public class CreditsFragment extends b.k.a.d_2 {

    private RecyclerView recyclerView;

    public static CreditsFragment newInstance() {
        return new CreditsFragment();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_credits, parent, false);

        androidx.appcompat.app.c_2 activity = (androidx.appcompat.app.c_2) g();
        activity.k().a(R.string.toolbar_credits);
        activity.k().d(true);

        recyclerView = view.findViewById(R.id.recycler_credits);
        recyclerView.setLayoutManager(new LinearLayoutManager(g()));
        recyclerView.setAdapter(new CreditsAdapter());

        androidx.recyclerview.widget.d_2 itemDecoration = new androidx.recyclerview.widget.d_2(g(), LinearLayoutManager.VERTICAL);
        recyclerView.a(itemDecoration);

        return view;
    }

    class CreditsAdapter extends RecyclerView.g_2<CreditsViewHolder>{

        @Override
        public CreditsViewHolder b(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(g());
            View view = inflater.inflate(R.layout.item_credits, parent, false);
            return new CreditsViewHolder(view);
        }

        @Override
        public void b(CreditsViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int a() {
            return 3;
        }
    }

    class CreditsViewHolder extends RecyclerView.c0{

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

        private void bind(int position){

            authorLink.setMovementMethod(LinkMovementMethod.getInstance());
            iconLink.setMovementMethod(LinkMovementMethod.getInstance());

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
