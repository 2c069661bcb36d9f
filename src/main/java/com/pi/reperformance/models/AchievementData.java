package com.pi.reperformance.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.StringRes;

/**
 * One achievement entry: the credits it is worth (value) and how often it was earned (amount).
 * The display name is set by its group and is not parcelled.
 */
public class AchievementData implements Parcelable {
    @StringRes
    private int name;
    private int value;
    private int amount;

    public static final Creator<AchievementData> CREATOR = new Creator<AchievementData>() {
        @Override
        public AchievementData createFromParcel(Parcel in) {
            AchievementData data = new AchievementData();
            data.value = in.readInt();
            data.amount = in.readInt();
            return data;
        }

        @Override
        public AchievementData[] newArray(int size) {
            return new AchievementData[size];
        }
    };

    public static AchievementData createFromParcel(Parcel in) {
        return CREATOR.createFromParcel(in);
    }

    @StringRes
    public int getName() {
        return name;
    }

    public void setName(@StringRes int name) {
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public int getAmount() {
        return amount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(value);
        dest.writeInt(amount);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
