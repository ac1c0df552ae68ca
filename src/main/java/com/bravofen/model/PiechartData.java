/*
 * A pie-chart slice made Parcelable so it can pass between Android components: its count and
 * color, an optional type, and a list of per-user progress entries. writeToParcel and CREATOR must
 * handle the same fields in the same order: count, color, type, list size, then one user and
 * progress pair per entry. Any field added to one side has to be added at the same position on the
 * other.
 */
package com.bravofen.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PiechartData implements Parcelable {

    private int count;
    private int color;
    private int type;
    private ArrayList<UserProgress> userProgresses;

    public PiechartData(int count, int color) {
        this.count = count;
        this.color = color;
    }

    public PiechartData(int count, int color, int type, ArrayList<UserProgress> userProgresses) {
        this(count, color);
        this.type = type;
        this.userProgresses = userProgresses;
    }

    public int getCount() {
        return count;
    }

    public int getColor() {
        return color;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public ArrayList<UserProgress> getUserProgresses() {
        return userProgresses;
    }

    public void setUserProgresses(ArrayList<UserProgress> userProgresses) {
        this.userProgresses = userProgresses;
    }

    /**
     * Inner rather than static, so each entry is bound to an enclosing PiechartData; this is why
     * the CREATOR builds entries with data.new.
     */
    public class UserProgress {
        private MLUser user;
        private int progress;

        public UserProgress(MLUser user, int progress) {
            this.user = user;
            this.progress = progress;
        }

        public MLUser getUser() {
            return user;
        }

        public int getProgress() {
            return progress;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(count);
        dest.writeInt(color);
        dest.writeInt(type);
        // A size of -1 marks a null list, which comes back null, while an empty list writes 0 and
        // comes back empty. For example, two entries write 2, then user, progress, user, progress.
        dest.writeInt(userProgresses == null ? -1 : userProgresses.size());
        if (userProgresses != null) {
            for (UserProgress userProgress : userProgresses) {
                dest.writeParcelable(userProgress.user, flags);
                dest.writeInt(userProgress.progress);
            }
        }
    }

    public static final Creator<PiechartData> CREATOR = new Creator<PiechartData>() {
        @Override
        public PiechartData createFromParcel(Parcel in) {
            PiechartData data = new PiechartData(in.readInt(), in.readInt());
            data.type = in.readInt();
            int size = in.readInt();
            if (size >= 0) {
                data.userProgresses = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    // The MLUser class loader is passed so the parcelled user is rebuilt as that
                    // class.
                    MLUser user = in.readParcelable(MLUser.class.getClassLoader());
                    data.userProgresses.add(data.new UserProgress(user, in.readInt()));
                }
            }
            return data;
        }

        @Override
        public PiechartData[] newArray(int size) {
            return new PiechartData[size];
        }
    };
}
