/*
 * Lists User items through ArrayAdapter's default row, so the layout resource must be a single
 * TextView, which shows each User's toString.
 */
package mam.reader.ilibrary.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import mam.reader.ilibrary.model.user.User;

public class UserAdapter extends ArrayAdapter<User> {

    public UserAdapter(Context context, int resource) {
        super(context, resource);
    }

    public interface UserAdapterListener {
        void onUserAdapterAdd(int key);

        void onUserAdapterRemoved(int key);

        void onLoadMore();
    }
}
