/*
 * Adapter that shows one row per GameItems entry, with an icon and a name for each game. Each
 * holder inflates a row, sets the title font once and forwards taps to the nested
 * GameListClickListener with the tapped item and view. onBindViewHolder picks the icon and string
 * for each constant; some icons load through Picasso and others are set directly.
 */
package com.soldanor.brainbooster.main;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldanor.brainbooster.R;
import com.soldanor.brainbooster.helper.GameItems;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Package-private, so only classes in this package can create it.
 */
class GameListAdapter extends RecyclerView.Adapter<GameListAdapter.GameItemHolder> {

    /**
     * Stored by reference, not copied; every bind, count and click reads it live, so changes need
     * a notify call on the adapter.
     */
    private List<GameItems> gameList;
    private Context context;
    /**
     * Inside this class the name resolves to the nested interface below, not to the top-level
     * GameListClickListener in this package.
     */
    private GameListClickListener clickListener;

    GameListAdapter(List<GameItems> gameList, Context context, GameListClickListener clickListener) {
        this.gameList = gameList;
        this.context = context;
        this.clickListener = clickListener;
    }


    @Override
    public GameItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row gets its layout params; attachToRoot is false because
        // RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.game_list_item, parent, false);
        return new GameItemHolder(view);
    }

    @Override
    public void onBindViewHolder(GameItemHolder holder, int position) {

        // Every GameItems constant needs a case. A recycled holder bound to a constant with no
        // case keeps the previous row's image and text.
        // A Picasso load still pending from the holder's previous row would overwrite a directly
        // set image, so it is cancelled first.
        Picasso.with(context).cancelRequest(holder.imgGame);
        // The position indexes gameList directly, so positions map one to one onto list entries.
        switch (gameList.get(position)){
            case SOUND_MEMORY:
                Picasso.with(context).load(R.drawable.ic_sound_memory).into(holder.imgGame);
                holder.txtGame.setText(context.getString(R.string.sound_memory));
                break;
            case FOUR_PLUS:
                holder.imgGame.setImageResource(R.drawable.ic_four_plus_game_list);
                holder.txtGame.setText(context.getString(R.string.four_plus));
                break;
            case ARROW_MEMORY:
                holder.imgGame.setImageResource(R.drawable.ic_arrow_memory_game_list);
                holder.txtGame.setText(context.getString(R.string.arrow_memory));
                break;
            case CIRCLE_MEMORY:
                holder.imgGame.setImageResource(R.drawable.ic_circle_memory);
                holder.txtGame.setText(context.getString(R.string.circle_memory));
                break;
            case MORE_COLORS:
                holder.imgGame.setImageResource(R.drawable.ic_more_colors_game_list);
                holder.txtGame.setText(context.getString(R.string.more_colors));
                break;
            case MATCH_MEMORY:
                Picasso.with(context).load(R.drawable.ic_match_memory).into(holder.imgGame);
                holder.txtGame.setText(context.getString(R.string.match_memory));
                break;
            case NUMBERS:
                holder.imgGame.setImageResource(R.drawable.guide_numbers);
                holder.txtGame.setText(context.getString(R.string.number_flow));
                break;
            case COLOR_PICK:
                Picasso.with(context).load(R.drawable.ic_color_pick).into(holder.imgGame);
                holder.txtGame.setText(context.getString(R.string.color_pick));
                break;
            case CALCULATE:
                holder.imgGame.setImageResource(R.drawable.ic_calculate_game_list);
                holder.txtGame.setText(context.getString(R.string.calculate));
                break;
            case COLOR_SPEED:
                Picasso.with(context).load(R.drawable.ic_color_speed).into(holder.imgGame);
                holder.txtGame.setText(context.getString(R.string.color_speed));
                break;
        }
    }


    @Override
    public int getItemCount() {
        // Row count is the list size; an empty list shows no rows.
        return gameList.size();
    }

    /**
     * Holds one row's icon and title and reports taps on the whole row.
     */
    class GameItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private AppCompatImageView imgGame;
        private TextView txtGame;

        private GameItemHolder(View itemView) {
            super(itemView);
            imgGame = (AppCompatImageView) itemView.findViewById(R.id.imgGameItem);
            txtGame = (TextView) itemView.findViewById(R.id.txtGameItem);
            // A typeface is created from assets once per holder, not on every bind.
            txtGame.setTypeface(Typeface.createFromAsset(context.getAssets(),"fonts/maturasc.ttf"));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the holder's current position, so the reported item is the
            // one bound now.
            clickListener.onClick(gameList.get(getAdapterPosition()),view);
        }
    }

    /**
     * Receives the tapped GameItems constant and the row view.
     */
    public interface GameListClickListener {
        void onClick(GameItems gameItem, View view);
    }
}
