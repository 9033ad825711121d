/*
 * Loads the messages matched by a LocalSearch from each selected account's database, merges them
 * newest first, and can re-sort them with a Cursor comparator. It shows them through a
 * CursorAdapter over an in-memory MatrixCursor. While resumed, the fragment is registered with
 * MessagingController, and sync events post a reload through mHandler. A row's delete button
 * stores that row in mPendingDelete and opens the confirmation dialog. The dialog's answer,
 * delivered through the listener interface, either deletes that message and reloads, or just
 * clears the pending row.
 */
package cn.bralefen.app.fragment;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.bralefen.app.Account;
import cn.bralefen.app.Preferences;
import cn.bralefen.app.R;
import cn.bralefen.app.controller.MessagingController;
import cn.bralefen.app.controller.MessagingListener;
import cn.bralefen.app.helper.Constants;
import cn.bralefen.app.helper.SystemUtils;
import cn.bralefen.app.mail.store.LockableDatabase;
import cn.bralefen.app.mail.store.UnavailableStorageException;
import cn.bralefen.app.messagelist.AttachmentComparator;
import cn.bralefen.app.messagelist.FlaggedComparator;
import cn.bralefen.app.messagelist.HorizontalScrollMessageListener;
import cn.bralefen.app.messagelist.ReverseComparator;
import cn.bralefen.app.messagelist.UnreadComparator;
import cn.bralefen.app.search.LocalSearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The list of the messages that a search finds in the local databases, newest first or sorted by
 * one of the message-list comparators. A row swiped left shows its menu; its delete asks first.
 * With the threaded view each conversation is one row.
 */
public class MessageListFragment extends ListFragment implements
        ConfirmationDialogFragment.ConfirmationDialogFragmentListener {
    /**
     * Argument keys shared by newInstance and onCreate. A mismatch would leave mSearch null, which
     * selects all accounts and folders, and mThreaded false.
     */
    private static final String ARG_SEARCH = "searchObject";
    private static final String ARG_THREADED_LIST = "threadedList";

    /** The columns of helper.Constants, in their order. */
    private static final String[] PROJECTION = {"_id", "uid", "internal_date", "subject", "date", "sender_list",
        "to_list", "cc_list", "read", "flagged", "answered", "forwarded", "attachment_count", "folder_id",
        "preview", "flags", "thread_root", "account_uuid", "folder_name", "thread_count"};

    /**
     * DATE keeps the newest-first order of the query. The other three each select a comparator in
     * comparator().
     */
    public enum SortType { DATE, UNREAD, FLAGGED, ATTACHMENT }

    private View mLastScrolledView;
    /**
     * Adapter position of the row whose swipe menu is open, or -1 for none. bindView scrolls only
     * that row open.
     */
    private int mPositionDisplayMenu = -1;
    private LocalSearch mSearch;
    private boolean mThreaded;
    private SortType mSortType = SortType.DATE;
    /**
     * Starts true, so the first choice of a new sort type uses its comparator as it is, not
     * reversed.
     */
    private boolean mSortAscending = true;
    /**
     * Values of the row whose delete awaits confirmation, as rowOf built them. Every answer from
     * the dialog clears it.
     */
    private Object[] mPendingDelete;
    /**
     * Built with no Looper argument, so it posts to the thread that created the fragment. The
     * listener's callbacks go through it before they touch views.
     */
    private final Handler mHandler = new Handler();
    private final MessagingListener mListener = new MessagingListener() {
        @Override
        public void synchronizeMailboxFinished(Account account, String folder, int total, int numNew) {
            reloadLater();
        }

        @Override
        public void synchronizeMailboxRemovedMessage(Account account, String folder, String uid) {
            reloadLater();
        }

        @Override
        public void synchronizeMailboxFailed(final Account account, String folder, final String message) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The toast shows only while the fragment is resumed, and only for an account
                    // this list shows. Otherwise the loop runs over an empty list.
                    for (Account shown : isResumed() ? accounts() : Collections.<Account>emptyList()) {
                        if (shown.getUuid().equals(account.getUuid())) {
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    };

    /** Told of the checks of this list's accounts; a check that passes it runs in the foreground. */
    public MessagingListener getListener() {
        return mListener;
    }

    public static MessageListFragment newInstance(LocalSearch search, boolean threadedList) {
        MessageListFragment fragment = new MessageListFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SEARCH, search);
        args.putBoolean(ARG_THREADED_LIST, threadedList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSearch = getArguments().getParcelable(ARG_SEARCH);
        mThreaded = getArguments().getBoolean(ARG_THREADED_LIST);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts from onResume to onPause, so sync events reach the list only while it
        // is visible. This reload picks up changes made while the list was paused.
        MessagingController.getInstance(getActivity().getApplication()).addListener(mListener);
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
        MessagingController.getInstance(getActivity().getApplication()).removeListener(mListener);
    }

    private void reloadLater() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A posted reload can run after onPause, so it is skipped then; the next onResume
                // reloads anyway.
                if (isResumed()) {
                    reload();
                }
            }
        });
    }

    /**
     * Sorts by the given order; choosing the order in use again reverses it.
     */
    public void changeSort(SortType sortType) {
        // Example: with UNREAD ascending in use, choosing FLAGGED gives ascending. Choosing UNREAD
        // again gives descending, and a third UNREAD gives ascending again.
        mSortAscending = sortType != mSortType || !mSortAscending;
        mSortType = sortType;
        reload();
    }

    /** The accounts of the search: those it names, or all. */
    private List<Account> accounts() {
        Preferences preferences = Preferences.getPreferences(getActivity());
        List<Account> accounts = new ArrayList<Account>();
        for (Account account : preferences.getAccounts()) {
            // A null search, or one naming no account uuids, selects every configured account.
            if (mSearch == null || mSearch.getAccountUuids().isEmpty()
                    || mSearch.getAccountUuids().contains(account.getUuid())) {
                accounts.add(account);
            }
        }
        return accounts;
    }

    private List<Object[]> query(final Account account) throws UnavailableStorageException {
        // An empty list of folder names means no folder filter is applied.
        final List<String> folders = mSearch == null ? Collections.<String>emptyList() : mSearch.getFolderNames();
        return LockableDatabase.getInstance(getActivity(), account).execute(false,
                new LockableDatabase.DbCallback<List<Object[]>>() {
                    @Override
                    public List<Object[]> doDbWork(SQLiteDatabase db) {
                        List<String> args = new ArrayList<String>();
                        // The first argument fills the ? in the select list, so each row carries
                        // its account uuid in the account_uuid column. The folder names follow it,
                        // for the IN list.
                        args.add(account.getUuid());
                        StringBuilder sql = new StringBuilder("SELECT m._id, m.uid, m.internal_date, m.subject, m.date, "
                                + "m.sender_list, m.to_list, m.cc_list, m.read, m.flagged, m.answered, m.forwarded, "
                                + "m.attachment_count, m.folder_id, m.preview, m.flags, m.thread_root, ?, f.name, ");
                        // With threading, thread_count counts every message row that shares this
                        // row's thread_root. Otherwise it is 1, so bindView adds no count to the
                        // subject.
                        sql.append(mThreaded ? "(SELECT COUNT(*) FROM messages c WHERE c.thread_root = m.thread_root)" : "1");
                        // WHERE 1 lets each optional filter below begin with AND.
                        sql.append(" FROM messages m JOIN folders f ON m.folder_id = f._id WHERE 1");
                        if (!folders.isEmpty()) {
                            sql.append(" AND f.name IN (").append(placeholders(folders.size())).append(")");
                            args.addAll(folders);
                        }
                        if (mThreaded) {
                            // Keeps one row per thread: the message with the latest date, with
                            // ties broken by the larger _id.
                            sql.append(" AND m._id = (SELECT x._id FROM messages x WHERE x.thread_root = m.thread_root"
                                    + " ORDER BY x.date DESC, x._id DESC LIMIT 1)");
                        }
                        // This orders rows within one account only; reload sorts again after
                        // merging the accounts.
                        sql.append(" ORDER BY m.date DESC, m._id DESC");
                        Cursor cursor = db.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
                        List<Object[]> rows = new ArrayList<Object[]>();
                        try {
                            while (cursor.moveToNext()) {
                                rows.add(rowOf(cursor));
                            }
                        } finally {
                            cursor.close();
                        }
                        return rows;
                    }
                });
    }

    private static String placeholders(int count) {
        // Example: placeholders(3) returns "?,?,?". A count of 0 still yields one mark, which is
        // why the caller uses it only for a non-empty folder list.
        StringBuilder marks = new StringBuilder("?");
        for (int i = 1; i < count; i++) {
            marks.append(",?");
        }
        return marks.toString();
    }

    private Comparator<Cursor> comparator() {
        Comparator<Cursor> comparator;
        switch (mSortType) {
            case UNREAD:
                comparator = new UnreadComparator();
                break;
            case FLAGGED:
                comparator = new FlaggedComparator();
                break;
            case ATTACHMENT:
                comparator = new AttachmentComparator();
                break;
            default:
                // DATE has no comparator. Null tells reload to keep the newest-first order, so
                // mSortAscending has no effect on it.
                return null;
        }
        return mSortAscending ? comparator : new ReverseComparator<Cursor>(comparator);
    }

    /** Reads the search's messages again and shows them in the chosen order. */
    public void reload() {
        final List<Object[]> rows = new ArrayList<Object[]>();
        try {
            for (Account account : accounts()) {
                // If one account's storage is unavailable, the loop stops there. The rows already
                // read from earlier accounts are still shown.
                rows.addAll(query(account));
            }
        } catch (UnavailableStorageException e) {
            Log.w("Coremail", "Messages not available", e);
        }
        Collections.sort(rows, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                // Each query is ordered only within its account, so the merged rows are sorted
                // again, newest first, using the date column as Long.
                return Long.compare((Long) b[Constants.DATE_COLUMN], (Long) a[Constants.DATE_COLUMN]);
            }
        });
        final Comparator<Cursor> comparator = comparator();
        if (comparator != null) {
            // The comparators compare Cursors, so the rows are wrapped twice: one cursor is moved
            // to each of the two indexes being compared.
            final MatrixCursor first = cursorOf(rows);
            final MatrixCursor second = cursorOf(rows);
            List<Integer> order = new ArrayList<Integer>();
            for (int i = 0; i < rows.size(); i++) {
                order.add(i);
            }
            // Sorts row indexes rather than rows. Collections.sort is stable, so rows the
            // comparator finds equal keep their newest-first order.
            Collections.sort(order, new Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b) {
                    first.moveToPosition(a);
                    second.moveToPosition(b);
                    return comparator.compare(first, second);
                }
            });
            List<Object[]> sorted = new ArrayList<Object[]>();
            for (Integer index : order) {
                sorted.add(rows.get(index));
            }
            rows.clear();
            rows.addAll(sorted);
        }
        // Every reload builds a new MatrixCursor and a new adapter from the final order.
        setListAdapter(new MessageAdapter(getActivity(), cursorOf(rows)));
    }

    /** The values of the cursor's row, numbers as Long and the rest as String. */
    private static Object[] rowOf(Cursor cursor) {
        Object[] row = new Object[PROJECTION.length];
        for (int i = 0; i < row.length; i++) {
            // Only SQLite integers become Long, which the date sort casts to. A NULL value comes
            // back from getString as null, and other types come back as strings.
            row[i] = cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) cursor.getLong(i) : cursor.getString(i);
        }
        return row;
    }

    private static MatrixCursor cursorOf(List<Object[]> rows) {
        // The row count is only an initial capacity. Each row must match PROJECTION's column count
        // and order.
        MatrixCursor cursor = new MatrixCursor(PROJECTION, rows.size());
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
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

    @Override
    public void doPositiveClick(int dialogId) {
        // The dialog id is not checked: the confirmation always refers to the row stored when
        // delete was pressed. A null row makes the click do nothing.
        if (mPendingDelete != null) {
            Account account = Preferences.getPreferences(getActivity())
                    .getAccount((String) mPendingDelete[Constants.ACCOUNT_UUID_COLUMN]);
            MessagingController.getInstance(getActivity().getApplication()).deleteMessage(account,
                    (String) mPendingDelete[Constants.FOLDER_NAME_COLUMN], (String) mPendingDelete[Constants.UID_COLUMN]);
            mPendingDelete = null;
            // Clearing the menu position makes the following reload show every row closed.
            mPositionDisplayMenu = -1;
            reload();
        }
    }

    @Override
    public void doNegativeClick(int dialogId) {
        mPendingDelete = null;
    }

    @Override
    public void dialogCancelled(int dialogId) {
        mPendingDelete = null;
    }

    /**
     * The views of one row, kept as its tag.
     */
    public static class MessageViewHolder {
        /**
         * Adapter position of the row last bound to this view, or -1 before the first bind.
         */
        private int position = -1;
        private TextView sender;
        private TextView subject;
        private TextView preview;
        private View content;
        /**
         * Copy of the bound row's values. The delete button reads it at click time, so a recycled
         * view deletes the message it shows now.
         */
        private Object[] row;

        public int getPosition() {
            return position;
        }
    }

    private class MessageAdapter extends CursorAdapter {
        MessageAdapter(Context context, Cursor cursor) {
            // autoRequery is false; reload replaces the whole cursor instead.
            super(context, cursor, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.message_list_item, parent, false);
            final MessageViewHolder holder = new MessageViewHolder();
            holder.sender = (TextView) view.findViewById(R.id.sender);
            holder.subject = (TextView) view.findViewById(R.id.subject);
            holder.preview = (TextView) view.findViewById(R.id.preview);
            holder.content = view.findViewById(R.id.message_content);
            view.setTag(holder);
            view.setOnTouchListener(new HorizontalScrollMessageListener(MessageListFragment.this));
            view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder is shared with bindView, so this reads the row bound last, not
                    // the row present when the view was created.
                    mPendingDelete = holder.row;
                    SystemUtils.showDeleteDialogue(MessageListFragment.this);
                }
            });
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            MessageViewHolder holder = (MessageViewHolder) view.getTag();
            holder.position = cursor.getPosition();
            holder.row = rowOf(cursor);
            // The row's content is as wide as the list, so that its menu starts out of view.
            int width = getListView().getWidth();
            // Before the list is laid out its width is 0, so the screen width is used then.
            holder.content.getLayoutParams().width = width > 0 ? width : SystemUtils.getScreenWidth();
            holder.sender.setText(cursor.getString(Constants.SENDER_LIST_COLUMN));
            int count = cursor.getInt(Constants.THREAD_COUNT_COLUMN);
            String subject = cursor.getString(Constants.SUBJECT_COLUMN);
            // Example: a thread of 3 messages with subject Hi shows "Hi (3)"; a single message
            // shows only its subject.
            holder.subject.setText(count > 1 ? subject + " (" + count + ")" : subject);
            // The subject is bold unless the read column is exactly 1.
            holder.subject.setTypeface(null, cursor.getInt(Constants.READ_COLUMN) == 1 ? Typeface.NORMAL : Typeface.BOLD);
            holder.preview.setText(cursor.getString(Constants.PREVIEW_COLUMN));
            // Recycled views keep their scroll position, so every bind sets it. The row with the
            // open menu is scrolled by the view's width, and every other row goes back to 0.
            view.scrollTo(holder.position == mPositionDisplayMenu ? view.getWidth() : 0, 0);
        }
    }
}
