/*
 * Serializable position of a place, together with the precision in metres within which that
 * position validates it. Latitude and longitude stay at 0.0 until their setters are called.
 */
package com.quasaren.rallye.model;

import java.io.Serializable;

/**
 * Les coordonnées d'un lieu à visiter et la précision,
 * en mètres, avec laquelle elles valident le lieu.
 */
public class Coordinates implements Serializable {
	/** La précision en mètres */
	private final int precision;
	
	private double latitude;
	
	private double longitude;

	/**
	 * @param precision
	 */
	public Coordinates(int precision) {
		// Precision is final and set only here, so it cannot change after the coordinates are
		// built.
		this.precision = precision;
	}

	/**
	 * @return the precision
	 */
	public int getPrecision() {
		return precision;
	}

	/**
	 * @return the latitude
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * @param latitude the latitude to set
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * @return the longitude
	 */
	public double getLongitude() {
		return longitude;
	}

	/**
	 * @param longitude the longitude to set
	 */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
