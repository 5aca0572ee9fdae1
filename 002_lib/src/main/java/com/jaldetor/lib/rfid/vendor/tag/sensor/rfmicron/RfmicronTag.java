/*
 * Builds the selection masks that RfmicronReader applies and maps a four-character TID string to a
 * Model. getTagSelect matches a fixed EPC prefix per model, and the RSSI and temperature builders
 * each add one criterion at a model-dependent offset. Each builder returns a new
 * SelectionCriterias, so the caller can append one to another with addAll.
 */
package com.jaldetor.lib.rfid.vendor.tag.sensor.rfmicron;

import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.util.LogUtil;

public class RfmicronTag {
	private static final String TAG = "RfmicronTag";
	private static final boolean DEBUG = false;
	
	private static final String EPC_PREFIX_401 = "E2824010";
	private static final String EPC_PREFIX_402 = "E2824020";
	private static final String EPC_PREFIX_403 = "E2824030";
	private static final String EPC_PREFIX_ANY = "E28240";

	enum Rfm3200Family {
		RFM3200,
		RFM3240,
		RFM3250,
		RFM3254,
		RFM3260
	}

	enum Rfm2100Family {
		RFM2100,
		RFM2110,
		RFM2120
	}

	/**
	 * getModel returns only MODEL_INVALID, 401, 402 or 403. MODEL_ALL is a request value that
	 * makes getTagSelect use the shorter shared prefix.
	 */
	public enum Model {
		MODEL_INVALID,
		MODEL_401,
		MODEL_402,
		MODEL_403,
		MODEL_ALL, 
	}
	
	/**
	 * Needs exactly four characters, parses the first three as hex and ignores the fourth. For
	 * example, "4031" gives 0x403 and MODEL_403, while a non-hex character makes Integer.valueOf
	 * throw NumberFormatException.
	 */
	public static Model getModel(String tid) {
		Model model = Model.MODEL_INVALID;
		
		if (tid == null || tid.length() != 4) {
			model = Model.MODEL_INVALID;
		} else {
			String modelCode = tid.substring(0, 3);
			int parsedModelCode = Integer.valueOf(modelCode, 16); 
			
			switch (parsedModelCode) {
				case 0x401:
					model = Model.MODEL_401;
					break;

				case 0x402:
					model = Model.MODEL_402;
					break;
					
				case 0x403:
					model = Model.MODEL_403;
					break;
					
				default:
					model = Model.MODEL_INVALID;
					LogUtil.log(3, DEBUG, TAG, "Invalid model code! (" + modelCode + ")");
			}
		}
		
		return model;
	}
	
	public static SelectionCriterias getTagSelect(Model model) {
		SelectionCriterias mask = new SelectionCriterias();
		int result = 0;
		
		String epcPrefix = null;
		int epcPrefixLength = 0;
		
		// Lengths are in bits. 28 covers the first seven hex digits of each eight-digit prefix, so
		// the last digit is not compared. Any other model, MODEL_INVALID included, uses the shared
		// prefix limited to 20 bits, its first five digits.
		if (model == Model.MODEL_401) {
			epcPrefix = EPC_PREFIX_401;
			epcPrefixLength = 28;
		} else if (model == Model.MODEL_402) {
			epcPrefix = EPC_PREFIX_402;
			epcPrefixLength = 28;
		} else if (model == Model.MODEL_403) {
			epcPrefix = EPC_PREFIX_403;
			epcPrefixLength = 28;
		} else {
			epcPrefix = EPC_PREFIX_ANY;
			epcPrefixLength = 20;			
		}

		result = mask.makeCriteria(
				4, 
				2, 
				epcPrefix, 
				0x00,
				epcPrefixLength, 
				0);
		
		LogUtil.log(3, DEBUG, TAG, "getTagSelect() model=" + model.name() + ", result=" + result);
		LogUtil.log(3, DEBUG, TAG, mask.toString());

		return mask;
	}
	
	/**
	 * The bit offset is 208 for 403 and 160 for every other model. rssiCode is capped at 0x1F and
	 * the sensor flag adds 0x20, so 40 with sensor becomes 0x3F, sent as "3F" over 8 bits.
	 */
	public static SelectionCriterias getTagRssiCodeSelect(Model model, boolean sensor, int rssiCode) {
		SelectionCriterias mask = new SelectionCriterias();
		int result = 0;
		
		int rssiCodeOffset = 0;
		
		if (model == Model.MODEL_403) {
			rssiCodeOffset = 208;
		} else {
			rssiCodeOffset = 160;
		}
		
		if (rssiCode > 0x1F) {
			rssiCode = 0x1F;
		}

		if (sensor) {
			rssiCode |= 0x20;
		}

		String m = String.format("%02X", rssiCode);

		result = mask.makeCriteria(
				4, 
				3, 
				m, 
				rssiCodeOffset,
				8, 
				0);
		
		LogUtil.log(3, DEBUG, TAG, "getTagSelect() model=" + model.name() + ", result=" + result);
		LogUtil.log(3, DEBUG, TAG, mask.toString());

		return mask;		
	}
	
	/**
	 * Returns null for any model other than MODEL_403. For MODEL_403 the criterion has no value
	 * and zero length, at bit offset 224.
	 */
	public static SelectionCriterias getTagTemperatureCodeSelect(Model model) {
		if (model != Model.MODEL_403) {
			return null;
		}

		SelectionCriterias mask = new SelectionCriterias();
		int result = 0;

		int temperatureCodeOffset = 224;

		result = mask.makeCriteria(
				4, 
				3, 
				null, 
				temperatureCodeOffset,
				0, 
				0);
		
		LogUtil.log(3, DEBUG, TAG, "getTagSelect() model=" + model.name() + ", result=" + result);
		LogUtil.log(3, DEBUG, TAG, mask.toString());

		return mask;
	}	
}
