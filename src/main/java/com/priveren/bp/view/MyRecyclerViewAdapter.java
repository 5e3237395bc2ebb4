/*
 * Binds a list of UserInfo records to rows that each hold a sliding menu with delete and edit
 * actions, a photo or a default picture chosen by sex, and a name. The adapter remembers one menu
 * as the open one, so that holding a new one closes the previous. Rebinding resets a row's menu to
 * closed. Content and delete taps go to listeners set from outside, as adapter positions. Edit
 * stores the user in the shared AppContext and opens ProfileActivity in edit mode.
 */
package com.priveren.bp.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.priveren.bp.AppContext;
import com.priveren.bp.R;
import com.priveren.bp.deskclock.DontPressWithParentLayout;
import com.priveren.bp.model.UserInfo;
import com.priveren.bp.ui.ProfileActivity;

import java.util.List;

public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.MyViewHolder> {

    private Context mContext;
    /**
     * May be null, which getItemCount treats as an empty list.
     */
    private List<UserInfo> listUserInfo;
    /**
     * The menu that may currently be open. It is null until the first holdOpenMenu call.
     */
    private SlidingMenu mOpenMenu;

    public MyRecyclerViewAdapter(Context context, List<UserInfo> listData) {
        this.listUserInfo = listData;
        mContext = context;
    }

    /**
     * Records the given menu as the open one. If a different menu was recorded, that one is closed
     * first when still open. Passing the same menu again changes nothing.
     */
    public void holdOpenMenu(SlidingMenu slidingMenu) {
        if (mOpenMenu == null) {
            mOpenMenu = slidingMenu;
        } else {
            if (mOpenMenu != slidingMenu) {
                closeOpenMenu();
                mOpenMenu = slidingMenu;
            }
        }
    }

    /**
     * Closes the recorded menu only if it is still open. It does nothing when no menu is recorded.
     */
    public void closeOpenMenu() {
        if (mOpenMenu != null && mOpenMenu.isOpen()) {
            mOpenMenu.closeMenu();
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(
                R.layout.user_sliding_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // A recycled row may still show the menu it had open for an earlier user, so it is closed
        // at once, without animation.
        holder.slidingMenu.closeMenuFast();
        UserInfo tempUser = listUserInfo.get(position);

        // A null entry leaves the recycled row's old picture and name in place. The click handlers
        // below are still set.
        if (tempUser != null) {

            // The photo is loaded as a URI only when it holds something other than the words
            // female or male (any case). An empty or null photo also falls back to the default
            // picture.
            if (!TextUtils.isEmpty(tempUser.Photo)&&
                    !tempUser.Photo.equalsIgnoreCase("female") &&
                    !tempUser.Photo.equalsIgnoreCase("male")) {

                // Nothing is cached on disk. If loading fails, the sex-based default picture shows
                // instead.
                Glide.with(mContext).load(Uri.parse(tempUser.Photo))
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .error(tempUser.Sex != 0 ? R.drawable.male : R.drawable.female)
                        .into(holder.profile_image);

            } else {

                // Sex 0 selects the female picture, and any other value the male one.
                holder.profile_image.setImageResource(tempUser.Sex != 0 ? R.drawable.male : R.drawable.female);
            }

            holder.tv_name.setText(tempUser.Name);
        }

        holder.tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnDeleteClickListener != null) {
                    // Reports the row's position at click time, which stays right when rows
                    // before it are removed or inserted without rebinding it.
                    mOnDeleteClickListener.onDeleteClick(holder.getAdapterPosition());
                }
            }
        });

        holder.layout_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the list again at click time, at the row's position then.
                UserInfo tempUser = listUserInfo.get(holder.getAdapterPosition());
                if (tempUser != null) {
                    // The user is handed over through the shared AppContext. The intent only
                    // carries the edit flag.
                    AppContext.getInstance().setCurrentEditUser(tempUser);
                    Intent profileIntent = new Intent(mContext, ProfileActivity.class);
                    profileIntent.putExtra("edit", true);
                    mContext.startActivity(profileIntent);
                }
            }
        });

        holder.layout_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnContentClickListener != null) {
                    // As with delete, the position is read at click time.
                    mOnContentClickListener.onContentClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return listUserInfo == null ? 0 : listUserInfo.size();
    }

    /**
     * Holds each row's views, looked up once per inflated row so that binding doesn't search the
     * view tree again.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        SlidingMenu slidingMenu;
        RelativeLayout layout_content;
        DontPressWithParentLayout layout_edit;
        CircleImageView profile_image;
        TextView tv_delete, tv_name;

        MyViewHolder(View itemView) {
            super(itemView);
            slidingMenu = itemView.findViewById(R.id.slidingMenu);
            layout_content = itemView.findViewById(R.id.layout_content);
            layout_edit = itemView.findViewById(R.id.layout_edit);
            profile_image = itemView.findViewById(R.id.profile_image);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_delete = itemView.findViewById(R.id.tv_delete);

        }
    }

    /**
     * Receives the adapter position of a row whose content area was tapped.
     */
    public interface OnContentClickListener {
        void onContentClick(int position);
    }

    private OnContentClickListener mOnContentClickListener;

    public void setOnContentClickListener(OnContentClickListener listener) {
        mOnContentClickListener = listener;
    }

    /**
     * Receives the adapter position of a row whose delete action was tapped. The adapter itself
     * removes nothing.
     */
    public interface OnDeleteClickListener {
        void onDeleteClick(int position);
    }

    private OnDeleteClickListener mOnDeleteClickListener;

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        mOnDeleteClickListener = listener;
    }
}
