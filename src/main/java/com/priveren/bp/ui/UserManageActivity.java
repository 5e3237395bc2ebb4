package com.priveren.bp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;

import com.priveren.bp.AppContext;
import com.priveren.bp.R;
import com.priveren.bp.model.UserInfo;
import com.priveren.bp.model.UserManage;
import com.priveren.bp.view.MyRecyclerViewAdapter;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

/**
 * The users: a tap makes one the current user, a row swiped open deletes it, its edit area opens
 * ProfileActivity in edit mode, and add opens it for a new user. The caller refreshes the current
 * user on return, whatever the result.
 */
public class UserManageActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.img_back)
    private ImageButton img_back;
    @ViewInject(R.id.img_add)
    private ImageButton img_add;
    @ViewInject(R.id.recyclerView)
    private RecyclerView recyclerView;

    private UserManage mUserManage;
    private final List<UserInfo> mUsers = new ArrayList<>();
    private MyRecyclerViewAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_manage);
        ViewUtils.inject(this);

        mUserManage = AppContext.getInstance().getUserManage();
        mAdapter = new MyRecyclerViewAdapter(this, mUsers);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
        mAdapter.setOnContentClickListener(new MyRecyclerViewAdapter.OnContentClickListener() {
            @Override
            public void onContentClick(int position) {
                // UpdateUser clears the flag on every other user.
                UserInfo user = mUsers.get(position);
                user.Selected = 1;
                mUserManage.UpdateUser(user);
                finish();
            }
        });
        mAdapter.setOnDeleteClickListener(new MyRecyclerViewAdapter.OnDeleteClickListener() {
            @Override
            public void onDeleteClick(int position) {
                mUserManage.DeleteUser(mUsers.get(position));
                loadUsers();
            }
        });
    }

    /**
     * Reloads the list, so users added or edited on the profile screen show on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadUsers();
    }

    private void loadUsers() {
        mUsers.clear();
        mUsers.addAll(mUserManage.query());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    @OnClick({R.id.img_back, R.id.img_add})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.img_add:
                startActivity(new Intent(this, ProfileActivity.class));
                break;
            default:
                break;
        }
    }
}
