package com.calvetec.fieldnotesv3.db;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates the storage and accompanying convenience methods for a project
 */
public class Project implements Parcelable {
    private int    mId;
    private int    mSignatureColor;
    private String mName;
    private String mBrandName;
    private String mBrandLogoUrl;
    private String mImageUrl;
    private long   mLastUpdated;
    private int    mAssignedTaskCount;
    private int    mPosition;

    public Project(int id, int color, String name, String brandName, String brandLogoUrl, String imageUrl, int assignedTaskCount, int position) {
        mId = id;
        mSignatureColor = color;
        mName = name;
        mBrandName = brandName;
        mBrandLogoUrl = brandLogoUrl;
        mImageUrl = imageUrl;
        // Starts at 0, so a newly built project counts as never updated until setLastUpdated is
        // called.
        mLastUpdated = 0;
        mAssignedTaskCount = assignedTaskCount;
        mPosition = position;
    }

    /**
     * Reads columns by position, matching ProjectDbAdapter.COLUMNS: 5 is the colour, 6
     * last_updated, 7 the task count, 8 the position.
     */
    public Project(Cursor cursor) {
        mId = cursor.getInt(0);
        mName = cursor.getString(1);
        mBrandName = cursor.getString(2);
        mBrandLogoUrl = cursor.getString(3);
        mImageUrl = cursor.getString(4);
        mSignatureColor = cursor.getInt(5);
        mLastUpdated = cursor.getLong(6);
        mAssignedTaskCount = cursor.getInt(7);
        mPosition = cursor.getInt(8);
    }

    /**
     * Gets the ID of the project
     * @return
     */
    public int getId() {
        return mId;
    }

    /**
     * Gets the Signature colour for the project
     * @return
     */
    public int getSignatureColor() {
        return mSignatureColor;
    }

    /**
     * Gets the name of the project
     * @return
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets the URL of the picture for the project
     * @return
     */
    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * Gets URL of logo for the project
     * @return
     */
    public String getBrandLogoUrl() {
        return mBrandLogoUrl;
    }

    /**
     * Gets the time of last update
     * @return
     */
    public long getLastUpdated() {
        return mLastUpdated;
    }


    public void setLastUpdated(long lastUpdated) {
        mLastUpdated = lastUpdated;
    }

    /**
     * Returns the number of tasks
     * @return
     */
    public int getAssignedTaskCount() {
        return mAssignedTaskCount;
    }

    /**
     * Returns the position in the list
     * @return
     */
    public int getPosition() {
        return mPosition;
    }

    /**
     * Returns the name of the brand
     * @return
     */
    public String getBrandName() {
        return mBrandName;
    }

    // Parcelable Interface methods
    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }


    /**
     * Must read fields in exactly the order writeToParcel writes them. A Parcel carries no field
     * names, so one mismatch shifts every later value.
     */
    public Project(Parcel in) {
        mId = in.readInt();
        mSignatureColor = in.readInt();
        mName = in.readString();
        mBrandName = in.readString();
        mBrandLogoUrl = in.readString();
        mImageUrl = in.readString();
        mLastUpdated = in.readLong();
        mAssignedTaskCount = in.readInt();
        mPosition = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This order mirrors Project(Parcel). Add any new field at the same place in both.
        parcel.writeInt(mId);
        parcel.writeInt(mSignatureColor);
        parcel.writeString(mName);
        parcel.writeString(mBrandName);
        parcel.writeString(mBrandLogoUrl);
        parcel.writeString(mImageUrl);
        parcel.writeLong(mLastUpdated);
        parcel.writeInt(mAssignedTaskCount);
        parcel.writeInt(mPosition);
    }


    /**
     * Parcelable needs this to rebuild single Projects and arrays of them on the receiving side.
     */
    public static final Creator<Project> CREATOR = new Creator<Project>() {
        @Override
        public Project createFromParcel(Parcel parcel) {
            return new Project(parcel);
        }

        @Override
        public Project[] newArray(int size) {
            return new Project[size];
        }
    };
}
