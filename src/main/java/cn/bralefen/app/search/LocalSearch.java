/*
 * Describes which local messages a search covers and passes them between components as a
 * Parcelable. Folders and account uuids are added one by one. They are written to a parcel and
 * read back in the same order: name, folders, accounts.
 */
package cn.bralefen.app.search;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A search of the local messages: a name, the folders it may look in and the accounts it covers
 * (none named: all accounts).
 */
public class LocalSearch implements Parcelable {
    private final String mName;
    /**
     * The getters hand out these lists themselves, so changes callers make show up in the search.
     */
    private final List<String> mFolders = new ArrayList<String>();
    private final List<String> mAccountUuids = new ArrayList<String>();

    public LocalSearch(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void addAllowedFolder(String name) {
        mFolders.add(name);
    }

    public List<String> getFolderNames() {
        return mFolders;
    }

    public void addAccountUuid(String uuid) {
        mAccountUuids.add(uuid);
    }

    public List<String> getAccountUuids() {
        return mAccountUuids;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        // createFromParcel reads in this same order; changing one side without the other mixes the
        // fields up.
        dest.writeStringList(mFolders);
        dest.writeStringList(mAccountUuids);
    }

    /**
     * Parcelable requires a static field named CREATOR to rebuild instances.
     */
    public static final Creator<LocalSearch> CREATOR = new Creator<LocalSearch>() {
        @Override
        public LocalSearch createFromParcel(Parcel in) {
            LocalSearch search = new LocalSearch(in.readString());
            // The lists are final, so the read goes into the lists the constructor made.
            in.readStringList(search.mFolders);
            in.readStringList(search.mAccountUuids);
            return search;
        }

        @Override
        public LocalSearch[] newArray(int size) {
            return new LocalSearch[size];
        }
    };
}
