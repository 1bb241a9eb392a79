/*
 * Bundles timing rules held by a reservation: Joda UTC instants for opening, revoking, automatic
 * shortening and prolonging, a reservation unit in minutes and a shortening type. It is set once
 * through the all-arguments constructor and read through getters. No setters exist, so a built
 * instance keeps its values.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.enums.ReservationShorteningType;

import java.io.Serializable;

import org.joda.time.DateTime;

public class ReservationBehaviour implements Serializable{

	/**
	 * Fixed serialization version; Reservation stores this object in a field and is serializable
	 * itself, so serializing a reservation also serializes this.
	 */
	private static final long serialVersionUID = -3218653466210115611L;

	private DateTime utcTimeWhenCarCanBeOpened;
	private int reservationUnitInMinutes;
	private DateTime utcTimeUntilRevokePossible;
	private ReservationShorteningType shorteningAfterTripFinished;
	private DateTime utcTimeWhenTripWillBeShortenedIfUnused;
	private DateTime utcTimeUntilProlongingPossible;	
	
	/**
	 * Leaves the instants and shortening type null and the unit at 0, since an int field has no
	 * null; callers cannot tell a missing unit from zero minutes.
	 */
	public ReservationBehaviour(){
		
	}

	public ReservationBehaviour(DateTime utcTimeWhenCarCanBeOpened, int reservationUnitInMinutes,
			DateTime utcTimeUntilRevokePossible, ReservationShorteningType shorteningAfterTripFinished,
			DateTime utcTimeWhenTripWillBeShortenedIfUnused, DateTime utcTimeUntilProlongingPossible) {
		super();
		this.utcTimeWhenCarCanBeOpened = utcTimeWhenCarCanBeOpened;
		this.reservationUnitInMinutes = reservationUnitInMinutes;
		this.utcTimeUntilRevokePossible = utcTimeUntilRevokePossible;
		this.shorteningAfterTripFinished = shorteningAfterTripFinished;
		this.utcTimeWhenTripWillBeShortenedIfUnused = utcTimeWhenTripWillBeShortenedIfUnused;
		this.utcTimeUntilProlongingPossible = utcTimeUntilProlongingPossible;
	}

	public DateTime getUtcTimeWhenCarCanBeOpened() {
		return utcTimeWhenCarCanBeOpened;
	}

	public int getReservationUnitInMinutes() {
		return reservationUnitInMinutes;
	}

	public DateTime getUtcTimeUntilRevokePossible() {
		return utcTimeUntilRevokePossible;
	}

	public ReservationShorteningType getShorteningAfterTripFinished() {
		return shorteningAfterTripFinished;
	}

	public DateTime getUtcTimeWhenTripWillBeShortenedIfUnused() {
		return utcTimeWhenTripWillBeShortenedIfUnused;
	}
	
	@Override
	public String toString() {
		// Writes one name=value entry per line, the unit first, with no trailing newline after the
		// last entry; null values print as "null".
		return (new StringBuffer(""))
		.append("reservationUnitInMinutes=").append(reservationUnitInMinutes).append("\n")
		.append("utcTimeWhenCarCanBeOpened=").append(utcTimeWhenCarCanBeOpened).append("\n")
		.append("utcTimeUntilRevokePossible=").append(utcTimeUntilRevokePossible).append("\n")
		.append("shorteningAfterTripFinished=").append(shorteningAfterTripFinished).append("\n")
		.append("utcTimeWhenTripWillBeShortenedIfUnused=").append(utcTimeWhenTripWillBeShortenedIfUnused).append("\n")
		.append("utcTimeUntilProlongingPossible=").append(utcTimeUntilProlongingPossible)
		.toString();
	}

	public DateTime getUtcTimeUntilProlongingPossible() {
		return utcTimeUntilProlongingPossible;
	}
}
