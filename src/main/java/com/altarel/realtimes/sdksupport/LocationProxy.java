/*
 * Holds a longitude/latitude pair and four optional place-name strings, and serializes them by
 * hand as a version int followed by the fields in a fixed order. The stream carries no field
 * names, so readFields must consume exactly the sequence writeFields produces.
 */
package com.altarel.realtimes.sdksupport;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import app.media4.SerializationUtils;

public class LocationProxy implements Serializable {
    private static final long serialVersionUID = 1L;
    private double mLongitude;
    private double mLatitude;
    private String mCountry;
    private String mRegion;
    private String mCity;
    private String mPlacename;

    public LocationProxy(double longitude, double latitude, String country, String region,
                         String city, String placename) {
        mLongitude = longitude;
        mLatitude = latitude;
        mCountry = country;
        mRegion = region;
        mCity = city;
        mPlacename = placename;
    }

    public String getCity() { return mCity; }
    public String getCountry() { return mCountry; }
    public double getLatitude() { return mLatitude; }
    public double getLongitude() { return mLongitude; }
    public String getPlacename() { return mPlacename; }
    public String getRegion() { return mRegion; }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The version is discarded; only the one layout that writeFields produces is understood.
        in.readInt(); /* version number */
        readFields(in);
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {
        out.writeInt(1); /* version number */
        writeFields(out);
    }

    private void readFields(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Longitude comes before latitude on both sides. Changing the order in only one of
        // readFields and writeFields would silently swap the coordinates.
        mLongitude = in.readDouble();
        mLatitude = in.readDouble();
        // Country, region, city and placename may each be null; the nullable-string helpers carry
        // that through, in this order.
        mCountry = SerializationUtils.readNullableString(in);
        mRegion = SerializationUtils.readNullableString(in);
        mCity = SerializationUtils.readNullableString(in);
        mPlacename = SerializationUtils.readNullableString(in);
    }

    private void writeFields(final ObjectOutputStream out) throws IOException {
        out.writeDouble(mLongitude);
        out.writeDouble(mLatitude);
        SerializationUtils.writeNullableString(out, mCountry);
        SerializationUtils.writeNullableString(out, mRegion);
        SerializationUtils.writeNullableString(out, mCity);
        SerializationUtils.writeNullableString(out, mPlacename);
    }
}
