/*
 * Score result filled by Gson using the "rank_out_of" and "personal_record" keys, and passable
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor must handle
 * the fields in the same order: rank, credits, rankOutOf, then the record flag.
 */
package com.pi.reperformance.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ScoreBoard implements Parcelable {

    public Integer rank;

    public int credits;

    @SerializedName("rank_out_of")
    public Integer rankOutOf;

    @SerializedName("personal_record")
    public boolean isPersonalRecord;

    /**
     * Public no-argument constructor for Gson and callers; all fields keep their defaults.
     */
    public ScoreBoard() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue keeps a null rank as null, which writeInt could not; rankOutOf is written the
        // same way.
        dest.writeValue(this.rank);
        dest.writeInt(this.credits);
        dest.writeValue(this.rankOutOf);
        // The flag is stored as one byte, 1 or 0; reading treats any nonzero byte as true.
        dest.writeByte(this.isPersonalRecord ? (byte) 1 : (byte) 0);
    }

    protected ScoreBoard(Parcel in) {
        this.rank = (Integer) in.readValue(Integer.class.getClassLoader());
        this.credits = in.readInt();
        this.rankOutOf = (Integer) in.readValue(Integer.class.getClassLoader());
        this.isPersonalRecord = in.readByte() != 0;
    }

    public static final Parcelable.Creator<ScoreBoard> CREATOR = new Parcelable.Creator<ScoreBoard>() {
        @Override
        public ScoreBoard createFromParcel(Parcel source) {
            return new ScoreBoard(source);
        }

        @Override
        public ScoreBoard[] newArray(int size) {
            return new ScoreBoard[size];
        }
    };
}
