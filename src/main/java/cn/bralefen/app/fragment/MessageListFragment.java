package cn.bralefen.app.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;

import cn.bralefen.app.search.LocalSearch;

/**
 * The list of the messages that a search finds.
 */
public class MessageListFragment extends ListFragment {
    private static final String ARG_SEARCH = "searchObject";
    private static final String ARG_THREADED_LIST = "threadedList";

    private View mLastScrolledView;
    private int mPositionDisplayMenu = -1;

    public static MessageListFragment newInstance(LocalSearch search, boolean threadedList) {
        MessageListFragment fragment = new MessageListFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SEARCH, search);
        args.putBoolean(ARG_THREADED_LIST, threadedList);
        fragment.setArguments(args);
        return fragment;
    }

    public View getLastScrolledView() {
        return mLastScrolledView;
    }

    public void setLastScrolledView(View view) {
        mLastScrolledView = view;
    }

    public void setPositionDisplayMenu(int position) {
        mPositionDisplayMenu = position;
    }

    /**
     * The views of one row, kept as its tag.
     */
    public static class MessageViewHolder {
        private int position = -1;

        public int getPosition() {
            return position;
        }
    }
}
