/*
 * Shows users, authors and libraries as MObject rows with an avatar, name, description and an add
 * or remove toggle, and posts follow or unfollow requests for them. Tapping the toggle calls
 * follow, which flips the item's added flag at once and sends a Volley POST with the stored access
 * token. The flag is flipped back if the server reports failure or the request errors. Tapping the
 * avatar or name opens the matching author, library or user detail screen. An optional
 * MObjectAdapterListener hears completed follows and unfollows and is asked for the next page when
 * the last row of a full page is bound.
 */
package mam.reader.ilibrary.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.model.MObject;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class MObjectAdapter extends ArrayAdapter<MObject> {

    /**
     * Taken from the activity's application in the constructor and used for image loading,
     * navigation, logging and network requests.
     */
    ZalvivioApp app;

    boolean hideButton;

    public interface MObjectAdapterListener {
        void onDoneFollowing();

        void onDoneUnfollowing();

        void onLoadMore();
    }

    /**
     * These are the values for follow's method argument; any value other than METHOD_FOLLOW is
     * handled as an unfollow.
     */
    static int METHOD_FOLLOW = 0;
    static int METHOD_UNFOLLOW = 1;

    /**
     * The listener is optional; while it is null, no completion or load-more callbacks are made.
     */
    public void setListener(MObjectAdapterListener listener) {
        this.listener = listener;
    }

    MObjectAdapterListener listener;

    /**
     * The context must be an Activity whose Application is ZalvivioApp.
     */
    public MObjectAdapter(Context context, int resource) {
        super(context, resource);

        this.app = (ZalvivioApp) ((Activity) context).getApplication();
        mObjects = new ArrayList<MObject>();
    }

    Holder holder;
    ArrayList<MObject> mObjects;

    class Holder {
        ImageView ivAvatar;
        MocoTextView tvUsername;
        MocoTextView tvDescription;
        ImageView ivAdd;
        ImageView ivRemove;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Fresh rows inflate mobject_adapter and cache their child views; the avatar and both
        // buttons are made unfocusable so the list row can still receive its own item clicks.
        if (convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.mobject_adapter, null);
            holder = new Holder();

            holder.ivAvatar = convertView
                    .findViewById(R.id.mobject_adapter_ivPhoto);
            holder.tvUsername = convertView
                    .findViewById(R.id.mobject_adapter_tvName);
            holder.tvDescription = convertView
                    .findViewById(R.id.mobject_adapter_tvDescription);
            holder.ivAdd = convertView
                    .findViewById(R.id.mobject_adapter_ivAdd);
            holder.ivRemove = convertView
                    .findViewById(R.id.mobject_adapter_ivRemove);

            holder.ivAvatar.setFocusable(false);
            holder.ivAvatar.setFocusableInTouchMode(false);

            holder.ivAdd.setFocusable(false);
            holder.ivAdd.setFocusableInTouchMode(false);

            holder.ivRemove.setFocusable(false);
            holder.ivRemove.setFocusableInTouchMode(false);

            convertView.setTag(holder);
        }

        holder = (Holder) convertView.getTag();
        final MObject m = getItem(position);

        // Users and authors get circular avatars with the user default image; every other type,
        // including libraries, uses the library logo default.
        if (m.getType().equals(MObject.TYPE_USER)) {
            app.getUniversalImageLoader().displayImage(
                    m.getImage(),
                    holder.ivAvatar,
                    app.getCircleDisplayOption(ZalvivioApp.USER_AVATAR),
                    app.getFirstAnimationDisplay());
        } else if (m.getType().equals(MObject.TYPE_AUTHOR)) {
            app.getUniversalImageLoader().displayImage(
                    m.getImage(),
                    holder.ivAvatar,
                    app.getCircleDisplayOption(ZalvivioApp.USER_AVATAR),
                    app.getFirstAnimationDisplay());
        } else {
            app.getUniversalImageLoader().displayImage(
                    m.getImage(),
                    holder.ivAvatar,
                    app.getCircleDisplayOption(ZalvivioApp.EPUSTAKA_LOGO),
                    app.getFirstAnimationDisplay());
        }

        holder.tvUsername.setText(m.getName());
        holder.tvDescription.setText(m.getDescription());

        // Exactly one of add and remove is made visible, chosen from the item's added flag, and
        // this is set on every bind so recycled rows are refreshed.
        if (m.isAdded()) {
            holder.ivAdd.setVisibility(View.GONE);
            holder.ivRemove.setVisibility(View.VISIBLE);

        } else {
            holder.ivAdd.setVisibility(View.VISIBLE);
            holder.ivRemove.setVisibility(View.GONE);

        }

        // One listener serves all four clickable views and branches on the clicked view's id; m
        // and position are captured for this bind.
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {

                    case R.id.mobject_adapter_ivAdd:
                        follow(METHOD_FOLLOW, position);

                        break;
                    case R.id.mobject_adapter_ivRemove:

                        follow(METHOD_UNFOLLOW, position);

                        break;
                    case R.id.mobject_adapter_ivPhoto:

                        // Authors are rebuilt from the item's key, name and image, and libraries
                        // open from the item's ELib; any other type is treated as a user, whose
                        // key is narrowed to int for the id.
                        if (m.getType().equals(MObject.TYPE_AUTHOR)) {
                            Author a = new Author();
                            a.setId(m.getKey());
                            a.setName(m.getName());
                            a.setAvatar(m.getImage());

                            app.openAuthorDetail((Activity) getContext(), a);
                        } else if (m.getType().equals(MObject.TYPE_LIBRARY)) {
                            app.openEpustakaDetail((Activity) getContext(),
                                    m.getELib());

                        } else {
                            User u = new User();
                            u.setId((int) m.getKey());
                            u.setName(m.getName());
                            u.setAvatar(m.getImage());
                            app.openUserDetail((Activity) getContext(), u);

                        }
                        break;

                    // Name taps repeat the avatar branch, so both open the same detail screen.
                    case R.id.mobject_adapter_tvName:

                        if (m.getType().equals(MObject.TYPE_AUTHOR)) {
                            Author a = new Author();
                            a.setId(m.getKey());
                            a.setName(m.getName());
                            a.setAvatar(m.getImage());

                            app.openAuthorDetail((Activity) getContext(), a);
                        } else if (m.getType().equals(MObject.TYPE_LIBRARY)) {
                            app.openEpustakaDetail((Activity) getContext(),
                                    m.getELib());

                        } else {
                            User u = new User();
                            u.setId((int) m.getKey());
                            u.setName(m.getName());
                            u.setAvatar(m.getImage());
                            app.openUserDetail((Activity) getContext(), u);

                        }

                        break;

                }
            }

        };

        holder.ivAdd.setOnClickListener(listener);
        holder.ivAvatar.setOnClickListener(listener);
        holder.tvUsername.setOnClickListener(listener);
        holder.ivRemove.setOnClickListener(listener);

        // handle page
        if (position == this.getCount() - 1 && this.listener != null
                && this.getCount() >= app.PER_PAGE) {
            // This fires only when a listener is set and the list holds at least PER_PAGE items,
            // and it fires again whenever the last row is rebound.
            this.listener.onLoadMore();
        }

        // the active user cannot follow or unfollow themselves
        if (m.getType().equals(MObject.TYPE_USER)) {
            if (app != null) {
                if (app.getActiveUser() != null) {
                    // This runs after the toggle visibility was set above, so on the active user's
                    // own row both buttons end up hidden.
                    if (m.getKey() == app.getActiveUser().getId()) {
                        holder.ivAdd.setVisibility(View.GONE);
                        holder.ivRemove.setVisibility(View.GONE);
                    }
                }
            }
        }
        return convertView;

    }

    public void hideButton() {
        this.hideButton = true;

    }

    /**
     * position must index an item currently in the adapter. A flipped flag is later reverted to
     * the opposite of the method rather than to a saved value, so a follow always reverts to not
     * added.
     */
    public void follow(final int method, final int position) {

        final MObject m = getItem(position);

        // optimistic update, reverted when the request fails
        if (method == METHOD_FOLLOW) {
            m.setAdded(true);
            this.notifyDataSetChanged();
        } else {
            m.setAdded(false);
            this.notifyDataSetChanged();
        }

        JSONObject json = new JSONObject();

        // The body carries the saved access token, or an empty string when none is stored, plus
        // the recipient's type and key; a JSONException here returns before any request is queued.
        try {
            json.put("access_token", app.getSharedPreferences().getString(
                    "access_token", ""));
            json.put("recipient_type", m.getType());
            json.put("recipient_key", m.getKey());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        Response.Listener<JSONObject> l = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {

                app.log(this, o.toString());
                try {
                    // Success is judged only by meta.code in the response body. A body without
                    // meta throws JSONException, which is printed and leaves the flag as it was
                    // set.
                    if (o.getJSONObject("meta").getInt("code") == API.RESPONSE.SUCCESS) {


                        app.updateProfile(true);

                        if (listener != null) {
                            if (method == METHOD_FOLLOW) {
                                listener.onDoneFollowing();
                            } else {
                                listener.onDoneUnfollowing();
                            }
                        }

                    } else {
                        // reset
                        if (method == METHOD_FOLLOW) {
                            m.setAdded(false);
                        } else {
                            m.setAdded(true);
                        }

                        MObjectAdapter.this.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
        // Network and HTTP errors from Volley land here and undo the flip in the same way as a
        // failed meta code.
        Response.ErrorListener el = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                app.log(this, error.toString());

                // reset
                if (method == METHOD_FOLLOW) {
                    m.setAdded(false);
                } else {
                    m.setAdded(true);
                }

                MObjectAdapter.this.notifyDataSetChanged();

            }
        };

        // The endpoint path is appended to the app's base URL and chosen by method, in the same
        // way as the flag update above.
        String url = null;
        if (method == METHOD_FOLLOW) {
            url = app.getBaseUrl() + API.USER_FOLLOWING_FOLLOW_POST;
        } else {
            url = app.getBaseUrl() + API.USER_FOLLOWING_UNFOLLOW_POST;

        }

        Request<?> r = new JsonObjectRequest(Request.Method.POST, url, json, l,
                el);
        app.log(this, r.getUrl());
        // The request runs asynchronously on the app's shared Volley queue, which delivers both
        // callbacks on the main thread, where notifyDataSetChanged is called.
        app.getRequestQueue().add(r);
    }

}
