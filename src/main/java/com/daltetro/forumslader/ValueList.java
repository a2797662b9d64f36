/*
 * Holds a fixed catalogue of Detail entries, each addressed by a numeric id, and lets the app
 * fill, read, reset and save them by id. The constructor appends six header entries with ids 1 to
 * 6, and each header is followed by entries whose ids use the header's number as the hundreds
 * digit. The save methods write entries in that list order. Every getter and setter goes through
 * findItem, a linear scan, and answers an unknown id with a neutral value or false instead of
 * throwing. readNodes loads values from parsed XML elements keyed by an id attribute, and
 * resetDefaults puts them back. Both save methods write the shared Forumslader.values list, not
 * this object, inside a time-stamped root element.
 */
package com.daltetro.forumslader;

import app.detail.Detail;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The list is a raw ArrayList, so nothing stops a non-Detail object being added. findItem and both
 * save loops cast every element to Detail and would throw ClassCastException on anything else.
 */
@SuppressWarnings("rawtypes")
public class ValueList extends ArrayList {
	
	/**
	 * Used for the label lookups in the constructor and for the app-specific export directory in
	 * exportToExternal. saveToInternal takes its own Context argument instead.
	 */
	private final Context context;
	
	/**
	 * Builds every entry up front in a fixed order, and later code only looks entries up; nothing
	 * in this class adds or removes entries after construction. Ids must stay unique, because
	 * findItem returns the first match, and a second entry with the same id could never be read,
	 * set or reset.
	 */
	public ValueList(Context context) {
		super();
		this.context = context;
		
		// Header entries get no value setter, an empty unit and an empty format. No case in
		// readNodes and no call in resetDefaults touches ids 1 to 6, so they keep their
		// construction state.
		Detail detail1 = new Detail();
		detail1.setId(1);
		detail1.setLabel(context.getString(R.string.titlecat0));
		detail1.setUnit(""); 
		detail1.setDecimals(0);
		detail1.setFormat("");
		this.add(detail1);
		
		// The variable detail is reused for every block. That is harmless only because each block
		// starts with new Detail(), and the list keeps the earlier object. A block that skipped
		// new Detail() would change the previous entry and add the same object a second time.
		Detail detail = new Detail();
		detail.setId(101);
		detail.setLabel(context.getString(R.string.dstotal));
		detail.setUnit("km");
		detail.setValue(0.0);
		detail.setDecimals(0);
		detail.setFormat("%.0f");
		this.add(detail);
		
		detail = new Detail();
		detail.setId(102);
		detail.setLabel(context.getString(R.string.duration));
		detail.setUnit("h");
		detail.setStrValue("");
		// The string-valued entries 102, 202, 302, 501, 506 and 507 all use decimals -1 together
		// with setStrValue. readNodes loads the loadable ones from the strvalue attribute rather
		// than ivalue or dvalue.
		detail.setDecimals(-1);
		detail.setFormat("%.0f");
		this.add(detail);
		
		detail = new Detail();
		detail.setId(103);
		detail.setLabel(context.getString(R.string.altitude));
		detail.setUnit("m");
		// Entries built with setLongValue are loaded from the ivalue attribute and reset with
		// setLong. Entries built with setValue use dvalue and setDouble. Keep the setter type here
		// matched with the case in readNodes and the call in resetDefaults.
		detail.setLongValue(0);
		detail.setDecimals(10);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(104);
		detail.setLabel(context.getString(R.string.consump));
		detail.setUnit("Wh");
		detail.setLongValue(0);
		detail.setDecimals(10);
		detail.setFormat("%.1f");
		this.add(detail);

		detail1 = new Detail();
		detail1.setId(2);
		detail1.setLabel(context.getString(R.string.titlecat1));
		detail1.setUnit(""); 
		detail1.setDecimals(0);
		detail1.setFormat("");
		this.add(detail1);
		
		detail = new Detail();
		detail.setId(201);
		detail.setLabel(context.getString(R.string.dstrip));
		detail.setUnit("km");
		detail.setValue(0.0);
		detail.setDecimals(0);
		detail.setFormat("%.1f");
		this.add(detail);
		
		detail = new Detail();
		detail.setId(202);
		detail.setLabel(context.getString(R.string.durationtrip));
		detail.setUnit("h");
		detail.setStrValue("");
		detail.setDecimals(-1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(209);
		detail.setLabel(context.getString(R.string.avgspeed));
		detail.setUnit("km/h");
		detail.setValue(0.0);
		detail.setDecimals(0);
		detail.setFormat("%.1f");
		this.add(detail);

		detail = new Detail();
		detail.setId(212);
		detail.setLabel(context.getString(R.string.overallavgspeed));
		detail.setUnit("km/h");
		detail.setValue(0.0);
		detail.setDecimals(0);
		detail.setFormat("%.1f");
		this.add(detail);

		detail = new Detail();
		detail.setId(203);
		detail.setLabel(context.getString(R.string.altitudetrip));
		detail.setUnit("m");
		detail.setLongValue(0);
		detail.setDecimals(10);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(204);
		detail.setLabel(context.getString(R.string.maxalt));
		detail.setUnit("m");
		detail.setLongValue(0);
		detail.setDecimals(10);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(210);
		detail.setLabel(context.getString(R.string.chargeload));
		detail.setUnit("%");
		detail.setLongValue(0);
		detail.setDecimals(10);
		detail.setFormat("%.1f");
		this.add(detail);

		detail = new Detail();
		detail.setId(205);
		detail.setLabel(context.getString(R.string.cadence));
		detail.setUnit("%");
		detail.setLongValue(0);
		detail.setDecimals(10);
		detail.setFormat("%.1f");
		this.add(detail);

		detail = new Detail();
		detail.setId(211);
		detail.setLabel(context.getString(R.string.cadence0));
		detail.setUnit("%");
		detail.setLongValue(0);
		detail.setDecimals(10);
		detail.setFormat("%.1f");
		this.add(detail);

		detail = new Detail();
		detail.setId(206);
		detail.setLabel(context.getString(R.string.mindevtemp));
		detail.setUnit("°C");
		detail.setLongValue(0);
		detail.setDecimals(10);
		detail.setFormat("%.1f");
		this.add(detail);

		detail = new Detail();
		detail.setId(207);
		detail.setLabel(context.getString(R.string.maxdevtemp));
		detail.setUnit("°C");
		detail.setLongValue(0);
		detail.setDecimals(10);
		detail.setFormat("%.1f");
		this.add(detail);
		
		detail = new Detail();
		detail.setId(208);
		detail.setLabel(context.getString(R.string.consumptrip));
		detail.setUnit("Wh");
		detail.setLongValue(0);
		detail.setDecimals(10);
		detail.setFormat("%.1f");
		this.add(detail);
		
		detail = new Detail();
		detail.setId(213);
		detail.setLabel(context.getString(R.string.odometer));
		detail.setUnit("");
		detail.setLongValue(0);
		// 213 and its counterpart 313 have an empty unit and a long value, unlike the neighbouring
		// entries with km or Wh units.
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);
		
		// ////////

		detail1 = new Detail();
		detail1.setId(3);
		detail1.setLabel(context.getString(R.string.titlecat2));
		detail1.setUnit(""); 
		detail1.setDecimals(0);
		detail1.setFormat("");
		this.add(detail1);

		detail = new Detail();
		detail.setId(301);
		detail.setLabel(context.getString(R.string.ds));
		detail.setUnit("km");
		detail.setValue(0.0);
		detail.setDecimals(0);
		detail.setFormat("%.1f");
		this.add(detail);

		detail = new Detail();
		detail.setId(302);
		detail.setLabel(context.getString(R.string.duration2));
		detail.setUnit("h");
		detail.setStrValue("");
		detail.setDecimals(-1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(309);
		detail.setLabel(context.getString(R.string.avgspeed2));
		detail.setUnit("km/h");
		detail.setValue(0.0);
		detail.setDecimals(0);
		detail.setFormat("%.1f");
		this.add(detail);

		detail = new Detail();
		detail.setId(312);
		detail.setLabel(context.getString(R.string.overallavgspeed2));
		detail.setUnit("km/h");
		detail.setValue(0.0);
		detail.setDecimals(0);
		detail.setFormat("%.1f");
		this.add(detail);

		detail = new Detail();
		detail.setId(303);
		detail.setLabel(context.getString(R.string.altitude2));
		detail.setUnit("m");
		detail.setLongValue(0);
		detail.setDecimals(10);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(304);
		detail.setLabel(context.getString(R.string.maxalt2));
		detail.setUnit("m");
		detail.setLongValue(0);
		detail.setDecimals(10);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(310);
		detail.setLabel(context.getString(R.string.chargeload2));
		detail.setUnit("%");
		detail.setLongValue(0);
		detail.setDecimals(10);
		detail.setFormat("%.1f");
		this.add(detail);

		detail = new Detail();
		detail.setId(305);
		detail.setLabel(context.getString(R.string.cadence2));
		detail.setUnit("%");
		detail.setLongValue(0);
		detail.setDecimals(10);
		detail.setFormat("%.1f");
		this.add(detail);

		detail = new Detail();
		detail.setId(311);
		detail.setLabel(context.getString(R.string.cadence02));
		detail.setUnit("%");
		detail.setLongValue(0);
		detail.setDecimals(10);
		detail.setFormat("%.1f");
		this.add(detail);

		detail = new Detail();
		detail.setId(306);
		detail.setLabel(context.getString(R.string.mindevtemp2));
		detail.setUnit("°C");
		detail.setLongValue(0);
		detail.setDecimals(10);
		detail.setFormat("%.1f");
		this.add(detail);

		detail = new Detail();
		detail.setId(307);
		detail.setLabel(context.getString(R.string.maxdevtemp2));
		detail.setUnit("°C");
		detail.setLongValue(0);
		detail.setDecimals(10);
		detail.setFormat("%.1f");
		this.add(detail);

		detail = new Detail();
		detail.setId(308);
		detail.setLabel(context.getString(R.string.consump2));
		detail.setUnit("Wh");
		detail.setLongValue(0);
		detail.setDecimals(10);
		detail.setFormat("%.1f");
		this.add(detail);

		detail = new Detail();
		detail.setId(313);
		detail.setLabel(context.getString(R.string.odometer2));
		detail.setUnit("");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);
		
		// ////////
		
		detail1 = new Detail();
		detail1.setId(4);
		detail1.setLabel(context.getString(R.string.titlecat3));
		detail1.setUnit(""); 
		detail1.setDecimals(0);
		detail1.setFormat("");
		this.add(detail1);

		detail = new Detail();
		detail.setId(401);
		detail.setLabel(context.getString(R.string.barometer));
		detail.setUnit("hPa");
		detail.setLongValue(0);
		detail.setDecimals(100);
		detail.setFormat("%.2f");
		this.add(detail);

		detail = new Detail();
		// 402 calls no value setter, so its starting value is whatever a new Detail holds.
		// readNodes still loads it through setLong, and resetDefaults sets it to 0.
		detail.setId(402);
		detail.setLabel(context.getString(R.string.barometeralt));
		detail.setUnit("m");	
		detail.setDecimals(10);
		detail.setFormat("%.1f");
		this.add(detail);

		detail = new Detail();
		detail.setId(403);
		detail.setLabel(context.getString(R.string.management));
		detail.setUnit("%");
		detail.setLongValue(0);
		detail.setDecimals(10);
		detail.setFormat("%.1f");
		this.add(detail);

		detail = new Detail();
		detail.setId(404);
		detail.setLabel(context.getString(R.string.coretempmngmt));
		detail.setUnit("°C");
		detail.setLongValue(0);
		detail.setDecimals(10);
		detail.setFormat("%.1f");
		this.add(detail);

		detail = new Detail();
		detail.setId(405);
		detail.setLabel(context.getString(R.string.eucfreq));
		detail.setUnit("Hz");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);
		
		detail = new Detail();
		// 429 reuses the eucfreq label of 405 but uses decimals 10 and format %.1f instead of 1
		// and %.0f. Both are loaded from ivalue and reset to 0 independently.
		detail.setId(429);
		detail.setLabel(context.getString(R.string.eucfreq));
		detail.setUnit("Hz");
		detail.setLongValue(0);
		detail.setDecimals(10);
		detail.setFormat("%.1f");
		this.add(detail);

		detail = new Detail();
		detail.setId(406);
		detail.setLabel(context.getString(R.string.designspeed));
		detail.setUnit("km/h");
		detail.setValue(0.0);
		detail.setDecimals(0);
		detail.setFormat("%.1f");
		this.add(detail);

		detail = new Detail();
		detail.setId(407);
		detail.setLabel(context.getString(R.string.mottoephase));
		detail.setUnit("A");
		detail.setValue(0.0);
		detail.setDecimals(0);
		detail.setFormat("%.2f");
		this.add(detail);
		
		detail = new Detail();
		detail.setId(408);
		detail.setLabel(context.getString(R.string.motbephase));
		detail.setUnit("A");
		detail.setValue(0.0);
		detail.setDecimals(0);
		detail.setFormat("%.2f");
		this.add(detail);
		
		detail = new Detail();
		detail.setId(413);
		detail.setLabel(context.getString(R.string.strw0));
		detail.setUnit("mV");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);
		
		detail = new Detail();
		detail.setId(414);
		detail.setLabel(context.getString(R.string.strw1));
		detail.setUnit("mV");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(415);
		detail.setLabel(context.getString(R.string.strw2));
		detail.setUnit("mV");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);
		
		detail = new Detail();
		detail.setId(409);
		detail.setLabel(context.getString(R.string.mainvoltage));
		detail.setUnit("V");
		detail.setValue(0.0);
		detail.setDecimals(0);
		detail.setFormat("%.1f");
		this.add(detail);
		
		detail = new Detail();
		detail.setId(410);
		detail.setLabel(context.getString(R.string.motd));
		detail.setUnit("");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(411);
		detail.setLabel(context.getString(R.string.correction0));
		detail.setUnit("");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(412);
		detail.setLabel(context.getString(R.string.angvel));
		detail.setUnit("");
		// 412 starts at 1 and resetDefaults restores 1, but readNodes has no case for it, so its
		// value is never loaded from a file.
		detail.setLongValue(1);
		detail.setDecimals(0);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(416);
		detail.setLabel(context.getString(R.string.tempbms));
		detail.setUnit("°C");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(417);
		detail.setLabel(context.getString(R.string.cbms));
		detail.setUnit("%");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(418);
		detail.setLabel(context.getString(R.string.unom));
		detail.setUnit("mAh");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(419);
		detail.setLabel(context.getString(R.string.batcurr));
		detail.setUnit("");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(420);
		detail.setLabel(context.getString(R.string.i0));
		detail.setUnit("");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(421);
		detail.setLabel(context.getString(R.string.i1));
		detail.setUnit("");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(428);
		detail.setLabel(context.getString(R.string.socbms));
		detail.setUnit("%");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		// 422 to 427 are set up here and reset by resetDefaults, but readNodes has no case for
		// them, so stored values for these ids are ignored on load.
		detail = new Detail();
		detail.setId(422);
		detail.setLabel(context.getString(R.string.poutm));
		detail.setUnit("W");
		detail.setValue(0.0);
		detail.setDecimals(0);
		detail.setFormat("%.1f");
		this.add(detail);

		detail = new Detail();
		detail.setId(423);
		detail.setLabel(context.getString(R.string.consumpwh100km));
		detail.setUnit("Wh/100km");
		detail.setValue(0.0);
		detail.setDecimals(0);
		detail.setFormat("%.1f");
		this.add(detail);

		detail = new Detail();
		detail.setId(424);
		detail.setLabel(context.getString(R.string.pbaterr));
		detail.setUnit("W");
		detail.setValue(0.0);
		detail.setDecimals(0);
		detail.setFormat("%.1f");
		this.add(detail);

		detail = new Detail();
		detail.setId(425);
		detail.setLabel(context.getString(R.string.pavg));
		detail.setUnit("W");
		detail.setValue(0.0);
		detail.setDecimals(0);
		detail.setFormat("%.1f");
		this.add(detail);

		detail = new Detail();
		detail.setId(426);
		detail.setLabel(context.getString(R.string.crank));
		detail.setUnit(" 1/min");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);
		
		detail = new Detail();
		detail.setId(427);
		detail.setLabel(context.getString(R.string.heartrate));
		detail.setUnit("bpm");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		// ////////
		
		detail1 = new Detail();
		detail1.setId(5);
		detail1.setLabel(context.getString(R.string.titlecat4));
		detail1.setUnit(""); 
		detail1.setDecimals(0);
		detail1.setFormat("");
		this.add(detail1);

		// 501 supplies the file name in saveToInternal. It has no case in readNodes and no call in
		// resetDefaults, so it keeps whatever value the rest of the app sets, even across a reset.
		detail = new Detail();
		detail.setId(501);
		detail.setLabel(context.getString(R.string.hwid));
		detail.setUnit("");
		detail.setStrValue("");
		detail.setDecimals(-1);
		detail.setFormat("%f");
		this.add(detail);

		detail = new Detail();
		detail.setId(508);
		detail.setLabel(context.getString(R.string.calibrationstatus));
		detail.setUnit("");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);
		
		detail = new Detail();
		detail.setId(502);
		detail.setLabel(context.getString(R.string.cpu));
		detail.setUnit("");
		// 502 and 503 start at 14 and 2250. resetDefaults repeats these exact numbers, so a change
		// here must be mirrored there.
		detail.setLongValue(14);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(503);
		detail.setLabel(context.getString(R.string.nbattcell));
		detail.setUnit("");
		detail.setLongValue(2250);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(504);
		detail.setLabel(context.getString(R.string.inittype));
		detail.setUnit("");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);
		
		detail = new Detail();
		detail.setId(505);
		detail.setLabel(context.getString(R.string.hwcor));
		detail.setUnit("");
		// setValue(1) widens the int to 1.0. readNodes accepts a stored 505 only inside a narrow
		// band around this starting value, and resetDefaults restores 1.0.
		detail.setValue(1);
		detail.setDecimals(0);
		detail.setFormat("%.2f");
		this.add(detail);
		
		detail = new Detail();
		detail.setId(506);
		detail.setLabel(context.getString(R.string.serial0));
		detail.setUnit("");
		detail.setStrValue("");
		detail.setDecimals(-1);
		detail.setFormat("%f");
		this.add(detail);

		detail = new Detail();
		detail.setId(507);
		detail.setLabel(context.getString(R.string.bmsserial));
		detail.setUnit("");
		detail.setStrValue("");
		detail.setDecimals(-1);
		detail.setFormat("%f");
		this.add(detail);
		
		detail = new Detail();
		detail.setId(509);
		detail.setLabel(context.getString(R.string.nominalcapacity));
		detail.setUnit("mA");
		// 509 to 511 set both an empty string and a long value. readNodes loads only their ivalue
		// attribute.
		detail.setStrValue("");
		detail.setDecimals(1);
		detail.setLongValue(0);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(510);
		detail.setLabel(context.getString(R.string.nominalcapacitycalc));
		detail.setUnit("mA");
		detail.setStrValue("");
		detail.setDecimals(1);
		detail.setLongValue(0);
		detail.setFormat("%.0f");
		this.add(detail);
		
		detail = new Detail();
		detail.setId(511);
		detail.setLabel(context.getString(R.string.mosfetvoltage));
		detail.setUnit("");
		detail.setStrValue("");
		detail.setDecimals(1);
		detail.setLongValue(0);
		detail.setFormat("%.0f");
		this.add(detail);
		
		// ////////
		
		detail1 = new Detail();
		detail1.setId(6);
		detail1.setLabel(context.getString(R.string.titlecat5));
		detail1.setUnit(""); 
		detail1.setDecimals(0);
		detail1.setFormat("");
		this.add(detail1);

		detail = new Detail();
		detail.setId(601);
		detail.setLabel(context.getString(R.string.gyr0));
		detail.setUnit("");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(602);
		detail.setLabel(context.getString(R.string.gyr1));
		detail.setUnit("");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(616);
		detail.setLabel(context.getString(R.string.gyr2));
		detail.setUnit("");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(618);
		detail.setLabel(context.getString(R.string.gyr3));
		detail.setUnit("");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(619);
		detail.setLabel(context.getString(R.string.gyr4));
		detail.setUnit("");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(603);
		detail.setLabel(context.getString(R.string.acc0));
		detail.setUnit("");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(604);
		detail.setLabel(context.getString(R.string.acc1));
		detail.setUnit("");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(605);
		detail.setLabel(context.getString(R.string.acc2));
		detail.setUnit("");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(606);
		detail.setLabel(context.getString(R.string.acc3));
		detail.setUnit("");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(607);
		detail.setLabel(context.getString(R.string.acc4));
		detail.setUnit("");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);
		
		detail = new Detail();
		detail.setId(608);
		detail.setLabel(context.getString(R.string.adczeroptangle));
		detail.setUnit("");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(609);
		detail.setLabel(context.getString(R.string.maxacc));
		detail.setUnit("");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);
		
		detail = new Detail();
		detail.setId(610);
		detail.setLabel(context.getString(R.string.calc));
		detail.setUnit("");
		detail.setLongValue(0);
		// 610 has no case in readNodes, so only resetDefaults changes it here.
		detail.setDecimals(-1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(611);
		detail.setLabel(context.getString(R.string.axisdir));
		detail.setUnit("");
		detail.setLongValue(0);
		// 611 carries both a long value and the string "X". resetDefaults only sets the long value
		// back to 0, so any string change survives a reset.
		detail.setStrValue("X");
		detail.setDecimals(-1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(625);
		// 625 is neither loaded by readNodes nor touched by resetDefaults.
		detail.setLabel(context.getString(R.string.stddevacc));
		detail.setUnit("");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(617);
		detail.setLabel(context.getString(R.string.pwm));
		detail.setUnit("");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(612);
		detail.setLabel(context.getString(R.string.pwmracc));
		detail.setUnit("");
		// 612 to 614 start at 1 and are reset to 1. readNodes loads only 614; 612 and 613 have no
		// case.
		detail.setLongValue(1);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(613);
		detail.setLabel(context.getString(R.string.pwmw));
		detail.setUnit("");
		detail.setLongValue(1);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(614);
		detail.setLabel(context.getString(R.string.pwmml));
		detail.setUnit("");
		detail.setLongValue(1);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(615);
		detail.setLabel(context.getString(R.string.pwmct));
		detail.setUnit("");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(620);
		detail.setLabel(context.getString(R.string.pitchcor));
		detail.setUnit("");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(621);
		detail.setLabel(context.getString(R.string.crosscor));
		detail.setUnit("");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(623);
		detail.setLabel(context.getString(R.string.ibcycle));
		detail.setUnit("");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(622);
		detail.setLabel(context.getString(R.string.iccycle));
		detail.setUnit("");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);

		detail = new Detail();
		detail.setId(624);
		detail.setLabel(context.getString(R.string.icyclecal));
		detail.setUnit("");
		detail.setLongValue(0);
		detail.setDecimals(1);
		detail.setFormat("%.0f");
		this.add(detail);
	}
	
	/**
	 * Walks the direct list of nodes and copies each recognised element's value into the matching
	 * entry. Non-element nodes such as text and comments are skipped. Elements whose id attribute
	 * fails isInteger, or whose id has no case below, are ignored without error. When two elements
	 * carry the same id, the later one wins, because each case simply overwrites the entry.
	 */
	boolean readNodes(NodeList nds) {
		
		for (int i=0; i<nds.getLength();i++) {
			Node nd = nds.item(i);
			if (nd instanceof Element) {
				Element el = (Element) nd;
				// The isInteger check guards the Integer.parseInt of the id on the next line. A
				// missing id attribute comes back from the DOM as an empty string and is expected
				// to fail that check.
				if (Forumslader.deviceInfo.isInteger(el.getAttribute("id"))) {
					int id = Integer.parseInt(el.getAttribute("id"));
					// Each case validates its attribute first and calls a setter only if the check
					// passes. An invalid or missing value leaves the entry's current value in
					// place rather than zeroing it.
					switch (id) {
					// Example: an element with id 101 and dvalue 12.5 passes isDouble, and
					// setDouble(101, 12.5) stores 12.5 in the first entry under the second header.
					case 101:if (Forumslader.deviceInfo.isDouble(el.getAttribute("dvalue"))) setDouble(101, Double.parseDouble(el.getAttribute("dvalue")));break;
					// String cases skip validation. A missing strvalue attribute comes back from
					// the DOM as an empty string, which then replaces the current value.
					case 102:setString(102,el.getAttribute("strvalue"));break;
					// If isInteger lets through text beyond the int range, Integer.parseInt throws
					// NumberFormatException. Nothing in this method catches it, so the remaining
					// nodes would not be read.
					case 103:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(103, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 104:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(104, Integer.parseInt(el.getAttribute("ivalue")));break;
					
					case 201:if (Forumslader.deviceInfo.isDouble(el.getAttribute("dvalue"))) setDouble(201, Double.parseDouble(el.getAttribute("dvalue")));break;
					case 202:setString(202,el.getAttribute("strvalue"));break;
					case 209:if (Forumslader.deviceInfo.isDouble(el.getAttribute("dvalue"))) setDouble(209, Double.parseDouble(el.getAttribute("dvalue")));break;
					case 212:if (Forumslader.deviceInfo.isDouble(el.getAttribute("dvalue"))) setDouble(212, Double.parseDouble(el.getAttribute("dvalue")));break;
					case 203:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(203, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 204:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(204, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 210:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(210, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 205:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(205, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 211:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(211, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 206:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(206, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 207:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(207, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 208:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(208, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 213:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(213, Integer.parseInt(el.getAttribute("ivalue")));break;
					
					case 301:if (Forumslader.deviceInfo.isDouble(el.getAttribute("dvalue"))) setDouble(301, Double.parseDouble(el.getAttribute("dvalue")));break;
					case 302:setString(302,el.getAttribute("strvalue"));break;
					case 309:if (Forumslader.deviceInfo.isDouble(el.getAttribute("dvalue"))) setDouble(309, Double.parseDouble(el.getAttribute("dvalue")));break;
					case 312:if (Forumslader.deviceInfo.isDouble(el.getAttribute("dvalue"))) setDouble(312, Double.parseDouble(el.getAttribute("dvalue")));break;
					case 303:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(303, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 304:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(304, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 310:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(310, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 305:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(305, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 311:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(311, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 306:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(306, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 307:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(307, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 308:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(308, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 313:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(313, Integer.parseInt(el.getAttribute("ivalue")));break;
					
					case 401:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(401, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 402:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(402, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 403:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(403, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 404:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(404, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 405:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(405, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 429:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(429, Integer.parseInt(el.getAttribute("ivalue")));break;
                    case 406:if (Forumslader.deviceInfo.isDouble(el.getAttribute("dvalue"))) setDouble(406, Double.parseDouble(el.getAttribute("dvalue")));break;
					case 407:if (Forumslader.deviceInfo.isDouble(el.getAttribute("dvalue"))) setDouble(407, Double.parseDouble(el.getAttribute("dvalue")));break;
	                case 408:if (Forumslader.deviceInfo.isDouble(el.getAttribute("dvalue"))) setDouble(408, Double.parseDouble(el.getAttribute("dvalue")));break;
	                case 413:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(413, Integer.parseInt(el.getAttribute("ivalue")));break;
	                case 414:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(414, Integer.parseInt(el.getAttribute("ivalue")));break;
	                case 415:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(415, Integer.parseInt(el.getAttribute("ivalue")));break;
	                case 409:if (Forumslader.deviceInfo.isDouble(el.getAttribute("dvalue"))) setDouble(409, Double.parseDouble(el.getAttribute("dvalue")));break;
					case 410:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(410, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 411:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(411, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 416:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(416, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 417:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(417, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 418:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(418, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 419:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(419, Integer.parseInt(el.getAttribute("ivalue")));break;
					// 420 and 421, like 601, 602 and 603 further down, are parsed with
					// Long.parseLong and can therefore take values past the int range that
					// Integer.parseInt would reject.
					case 420:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(420, Long.parseLong(el.getAttribute("ivalue")));break;
					case 421:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(421, Long.parseLong(el.getAttribute("ivalue")));break;
					case 428:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(428, Integer.parseInt(el.getAttribute("ivalue")));break;
	                
					case 508:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(508, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 502:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(502, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 503:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(503, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 504:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(504, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 505:if (Forumslader.deviceInfo.isDouble(el.getAttribute("dvalue"))) {
						// Only a value strictly between 0.799 and 1.201 is stored. For example,
						// 1.05 is kept, while 1.25 or 0.5 is dropped and the entry keeps its
						// previous value.
						if (Double.parseDouble(el.getAttribute("dvalue"))<1.201 && Double.parseDouble(el.getAttribute("dvalue"))>0.799)
									setDouble(505, Double.parseDouble(el.getAttribute("dvalue")));
											}
						break;
					case 506:setString(506,el.getAttribute("strvalue"));break;
					case 507:setString(507,el.getAttribute("strvalue"));break;
					case 509:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(509, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 510:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(510, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 511:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(511, Integer.parseInt(el.getAttribute("ivalue")));break;
					
					case 601:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(601, Long.parseLong(el.getAttribute("ivalue")));break;
					case 602:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(602, Long.parseLong(el.getAttribute("ivalue")));break;
					case 616:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(616, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 618:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(618, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 619:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(619, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 603:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(603, Long.parseLong(el.getAttribute("ivalue")));break;
					case 604:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(604, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 605:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(605, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 606:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(606, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 607:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(607, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 608:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(608, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 609:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(609, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 617:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(617, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 614:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(614, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 615:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(615, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 620:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(620, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 621:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(621, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 623:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(623, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 622:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(622, Integer.parseInt(el.getAttribute("ivalue")));break;
					case 624:if (Forumslader.deviceInfo.isInteger(el.getAttribute("ivalue"))) setLong(624, Integer.parseInt(el.getAttribute("ivalue")));break;
					}
				
				}
			}
		}
		
		// The result is true whatever the input was, so callers cannot tell from it whether
		// anything was loaded.
		return true;
	}
	
	/**
	 * Scans from the start and returns the first entry with the id, or null. Each lookup costs
	 * time in proportion to the list length, and every getter and setter below repeats this scan.
	 */
	Detail findItem(int id) {
		for (Object det: this) {
			if (((Detail) det).getId()==id) return (Detail) det;
		}
		return null;
	}
	
	/**
	 * An unknown id gives 0.0, which cannot be told apart from a stored zero.
	 */
	double getDouble(int id) {
		Detail d;
		d = findItem(id);
		if (d!=null) 
			return d.getValue();
		else
			return 0.0;
	}
	
	/**
	 * An unknown id gives 0L, just as getDouble gives 0.0.
	 */
	long getLong(int id) {
		Detail d;
		d = findItem(id);
		if (d!=null) 
			return d.getLongValue();
		else
			return 0L;
	}
	
	/**
	 * The text comes from the entry's own getFormattedValue. An unknown id gives an empty string,
	 * which saveToInternal's length check then rejects.
	 */
	public String getText(int id) {
		Detail d;
		d = findItem(id);
		if (d!=null) 
			return d.getFormattedValue();
		else
			return "";		
	}
	
	/**
	 * The entry's unit string. An unknown id gives an empty string.
	 */
	String getUnit(int id){
		Detail d;
		d = findItem(id);
		if (d!=null) 
			return d.getUnit();
		else
			return "";		
	}
	
	/**
	 * Restores the values readNodes can load, plus 412, 422 to 427 and 610 to 613, to the
	 * constructor's starting values. Category headers, 501 and 625 are left as they are, and
	 * so are the labels, units and formats.
	 */
	void resetDefaults() {
		// Each call here goes through a setter that returns false for an unknown id. The results
		// are ignored, so an id removed from the constructor would be skipped without notice.
		setDouble(101, 0.0);
		setString(102, "");
		setLong(103,0L);
		setLong(104,0L);
		
		setDouble(201, 0.0);
		setString(202, "");
		setDouble(209, 0.0);
		setDouble(212, 0.0);
		setLong(203,0L);
		setLong(204,0L);
		setLong(210,0L);
		setLong(205,0L);
		setLong(211,0L);
		setLong(206,0L);
		setLong(207,0L);
		setLong(208,0L);
		setLong(213,0L);
		
		setDouble(301, 0.0);
		setString(302, "");
		setDouble(309, 0.0);
		setDouble(312, 0.0);
		setLong(303,0L);
		setLong(304,0L);
		setLong(310,0L);
		setLong(305,0L);
		setLong(311,0L);
		setLong(306,0L);
		setLong(307,0L);
		setLong(308,0L);
		setLong(313,0L);
		
		setLong(401,0L);
		setLong(402,0L);
		setLong(403,0L);
		setLong(404,0L);
		setLong(405,0L);
		setLong(429,0L);
		setDouble(406, 0.0);
		setDouble(407, 0.0);
		setDouble(408, 0.0);
		setLong(413,0L);
		setLong(414,0L);
		setLong(415,0L);
		setDouble(409, 0.0);
		setLong(410,0L);
		setLong(411,0L);
		// 412 goes back to 1, its starting value, not 0.
		setLong(412,1L);
		setLong(416,0L);
		setLong(417,0L);
		setLong(418,0L);
		setLong(419,0L);
		setLong(420,0L);
		setLong(421,0L);
		setLong(428,0L);
		setDouble(422, 0.0);
		setDouble(423, 0.0);
		setDouble(424, 0.0);
		setDouble(425, 0.0);
		setLong(426,0L);
		setLong(427,0L);
		
		setLong(508,0L);
		// These two numbers repeat the starting values from the constructor.
		setLong(502,14L);
		setLong(503,2250L);
		setLong(504,0L);
		// 1.0 lies inside the band that readNodes accepts for 505, so a reset value can be saved
		// and read back.
		setDouble(505,1.0);
		setString(506,"");
		setString(507,"");
		setLong(509,0L);
		setLong(510,0L);
		setLong(511,0L);

		setLong(601,0L);
		setLong(602,0L);
		setLong(616,0L);
		setLong(618,0L);
		setLong(619,0L);
		setLong(603,0L);
		setLong(604,0L);
		setLong(605,0L);
		setLong(606,0L);
		setLong(607,0L);
		setLong(608,0L);
		setLong(609,0L);
		setLong(610,0L);
		// Only the long part of 611 is reset; its string value stays unchanged.
		setLong(611,0L);
		setLong(617,0L);
		// 612 to 614 return to 1 to match the constructor.
		setLong(612,1L);
		setLong(613,1L);
		setLong(614,1L);
		setLong(615,0L);
		setLong(620,0L);
		setLong(621,0L);
		setLong(623,0L);
		setLong(622,0L);
		setLong(624,0L);
	}

	
	/**
	 * Returns true when the id exists and the value was stored, and false with no change
	 * otherwise. readNodes and resetDefaults ignore this result.
	 */
	boolean setDouble(int id, double value) {
		Detail detail;
		detail = findItem(id);
		if (detail!=null) {
			detail.setValue(value);
			return true;
		}
		else 
			return false;
	}

	/**
	 * Same contract as setDouble, but it writes the long value of the entry.
	 */
	boolean setLong(int id, long value) {
		Detail detail;
		detail = findItem(id);
		if (detail!=null) {
			detail.setLongValue(value);
			return true;
		}
		else 
			return false;
	}
	
	/**
	 * Same contract as setDouble for the string value. The given reference is passed straight to
	 * the entry.
	 */
	boolean setString(int id, String value) {
		Detail detail;
		detail = findItem(id);
		if (detail!=null) {
			detail.setStrValue(value);
			return true;
		}
		else 
			return false;
		
	}
	
	/**
	 * Writes the shared Forumslader.values, not necessarily this instance, into a private app
	 * file named after the hardware id. The file is written only while the charger is
	 * connected and the id is usable. Otherwise nothing is written, and the method never reports
	 * failure to the caller.
	 */
	void saveToInternal(Context con) {
		    // The timestamp is taken before any checks, so it is formatted even when no file gets
		    // written.
		    String timestamp = (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date());
			// define the output stream
		    FileOutputStream fos = null;

		    // use the hardware id without colons as the file name
		    try {
		    	// The name comes from the shared Forumslader.values, not from this instance, and
		    	// every colon is removed. Example: an id written as six two-character groups
		    	// separated by five colons has 17 characters and leaves 12.
		    	String filename = Forumslader.values.getText(501).replace(":", "");
		    	// Connection state is read once, before the file is opened.
		    	final boolean connected = Forumslader.deviceInfo.isConnected();

		    	// All three conditions must hold. An id of any length other than 12, or one made
		    	// only of zeros, opens no file. With MODE_PRIVATE, an existing file of the same
		    	// name is replaced rather than appended to.
		    	if (connected && filename.length()==12 && !filename.equals("000000000000"))
		    		fos = con.openFileOutput("Forumslader-" + filename + ".xml", Context.MODE_PRIVATE);
		    } catch (FileNotFoundException e1) {
		    	// On an open failure the trace is printed and fos stays null, so both blocks below
		    	// are skipped.
		    	e1.printStackTrace();
		    }
		    // The fos null check also covers the cases where the conditions above failed.
		    if (fos!=null) try {
		    	// getBytes uses the platform default charset, which on Android is UTF-8.
		    	String str = "<Forumslader date='" + timestamp + "'>\n";
		    	fos.write(str.getBytes());
			    // Entries are written in list order, each as its own toString text, between the
			    // opening and closing root tags.
			    for (Object d: Forumslader.values) {
			    	fos.write(((Detail) d).toString().getBytes());
			    }
			    // The closing tag is written without a trailing newline.
			    fos.write("</Forumslader>".getBytes());
		    } catch (IOException e) {
		    	e.printStackTrace();
		    }
		    // Closing sits in its own block so the stream is still closed after a write failed
		    // part way. The file may then hold an incomplete document.
		    if (fos!=null) try {
		    	fos.close();
		    } catch (IOException e) {
		    	e.printStackTrace();
		    }
				
	}
	

	
	/**
	 * Writes the shared Forumslader.values to a new timestamped file. Note the inverted result:
	 * false means the file was written, and true means an IOException occurred. On Android 10 (API
	 * 29) and higher the directory is app-specific external storage. Below that it is a
	 * "Forumslader" folder at the external storage root.
	 */
	boolean exportToExternal(String prefix) {
		// Set in both branches below, so it is defined when mkdirs runs.
		File exportDir;	// Directory
		
		// define the backup directory
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
			// Android 10 or higher

			// prepare Backup directory
			exportDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/FlCounter");
		} else {
			// older Android version
			File sd = Environment.getExternalStorageDirectory();
			// Below Android 10 the folder sits directly under the external storage root, outside
			// the app's own directories.
			exportDir = new File(sd.getAbsolutePath() + "/Forumslader");
		}
		// create a new directory, if not already exists
		exportDir.mkdirs(); // just go ahead and try to create the directory
		
		// One Date feeds both the file name and the date attribute, so the two always describe the
		// same moment.
		Date d = new Date();
		// The name stamp has no separators except the dash, so it can be used in a file name. The
		// attribute stamp below keeps a readable form with colons.
		String filename = (String) DateFormat.format("yyyyMMdd-kkmmss", d);
		String timestamp = (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", d);
		
		// The prefix is used as given, so a prefix containing a slash would point into a
		// subdirectory of exportDir.
		filename = prefix + filename + ".xml";
		// Two exports with the same prefix in the same second get the same name, and the later one
		// replaces the earlier.
		File outputFile = new File(exportDir, filename);

    	String str;
    	
    	// FileOutputStream truncates an existing file of the same name. An open failure throws
    	// FileNotFoundException, which the IOException handler catches; after a failed write the
    	// file is closed as well.
    	try (FileOutputStream fos = new FileOutputStream(outputFile)) {
    		// The same root element and entry loop as saveToInternal, so both kinds of file share
    		// one layout.
    		str = "<Forumslader date='" + timestamp + "'>\n";
    		fos.write(str.getBytes());
    		for (Object e: Forumslader.values) {
    			fos.write(((Detail) e).toString().getBytes());
    		}
    		fos.write("</Forumslader>".getBytes());
    		fos.flush();
    		// The resource is closed here and again by try-with-resources. A second close on a
    		// FileOutputStream has no effect, so success is reported only after the data has been
    		// handed to the file.
    		fos.close();
    		// false means success here, matching the inverted contract described above.
    		return(false);
    	} catch (IOException e) {
    		// Any open, write or close failure lands here and returns true. No stack trace is
    		// printed, unlike in saveToInternal.
    		return(true);
    	}

	}
}
