/*
 * Maps model codes to the three supported sensor models and builds the selection criteria that the
 * reader class combines before each read. These are a TID prefix match, per model or for the whole
 * family, plus bank-3 masks for the RSSI and temperature codes. Each builder makes a new
 * SelectionCriterias on every call and logs its contents.
 */
package com.jaldetor.lib.rfid.vendor.tag.sensor.rfmicron;

import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.util.LogUtil;

public class RfmicronTag {
	private static final String TAG = "RfmicronTag";
	private static final boolean LOG_ENABLED = true;
	
	enum Rfm3200Series {
		RFM3200,
		RFM3240,
		RFM3250,
		RFM3254,
		RFM3260,
	}
	
	enum Rfm2100Series {
		RFM2100,
		RFM2110,
		RFM2120,
	}
	
	public enum Model {
		MODEL_INVALID,
		
		MODEL_401,
		MODEL_402,
		MODEL_403,
		
		MODEL_ALL,
	}
	
	/**
	 * The first seven hex digits of each prefix end in the code getModel parses, for example
	 * E282401 ending in 401. A 28-bit mask covers exactly those seven digits, so the eighth digit
	 * is not compared.
	 */
	private static final String MODEL_401_EPC_PREFIX = "E28240" + "10";
	private static final String MODEL_402_EPC_PREFIX = "E28240" + "20";
	private static final String MODEL_403_EPC_PREFIX = "E28240" + "30";
	/**
	 * Drops the last two digits, leaving E28240. Its 20-bit mask covers E2824, which all three
	 * model prefixes share.
	 */
	private static final String RFMICRON_EPC_PREFIX = MODEL_401_EPC_PREFIX.substring(0, MODEL_401_EPC_PREFIX.length() - 2);

	public static Model getModel(String modelCode) {
		if (modelCode == null || modelCode.length() != 4) {
			return Model.MODEL_INVALID;
		}
		
		// Only the first three of the four characters are parsed as hex: "4031" gives 0x403, which
		// maps to MODEL_403. Non-hex text makes Integer.valueOf throw NumberFormatException, while
		// null or a wrong length gives MODEL_INVALID.
		String modelCodeHex = modelCode.substring(0, 3);
		int modelCodeValue = Integer.valueOf(modelCodeHex, 16);
		
		Model model = Model.MODEL_INVALID;
		switch (modelCodeValue) {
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
			LogUtil.log(3, LOG_ENABLED, TAG, "Invalid model code! (" + modelCodeHex + ")");
			break;
		}
		
		return model;
	}
	
	public static SelectionCriterias getTagSelect(Model model) {
		SelectionCriterias selectionCriterias = new SelectionCriterias();
		
		// Per-model masks cover 28 bits, the generic mask 20 bits
		String maskValue;
		int bitCount;
		if (model == Model.MODEL_401) {
			maskValue = MODEL_401_EPC_PREFIX;
			bitCount = 28;
		} else if (model == Model.MODEL_402) {
			maskValue = MODEL_402_EPC_PREFIX;
			bitCount = 28;
		} else if (model == Model.MODEL_403) {
			maskValue = MODEL_403_EPC_PREFIX;
			bitCount = 28;
		} else {
			// MODEL_ALL and MODEL_INVALID both land here and get the family prefix.
			maskValue = RFMICRON_EPC_PREFIX;
			bitCount = 20;
		}
		
		int result = selectionCriterias.makeCriteria(
				4, 
				2, 
				maskValue, 
				0x00, 
				bitCount, 
				0);
		
		LogUtil.log(3, LOG_ENABLED, TAG, "getTagSelect() model=" + model.name() + ", result=" + result);
		LogUtil.log(3, LOG_ENABLED, TAG, selectionCriterias.toString());
		
		return selectionCriterias;
	}
	
	public static SelectionCriterias getTagRssiCodeSelect(Model model, boolean enabled, int rssiCodeMasked) {
		SelectionCriterias selectionCriterias = new SelectionCriterias();
		
		// Bit addresses 208 and 160 are words 13 and 10, at 16 bits a word.
		int bitAddress = (model == Model.MODEL_403) ? 208 : 160;
		// Values above 31 are clamped to 31, keeping them in the low five bits, and enabled sets
		// bit 5. So enabled with 0 gives the mask "20", and enabled with 7 gives "27".
		int rssiCodeMaskedValue = Math.min(rssiCodeMasked, 31);
		if (enabled) {
			rssiCodeMaskedValue |= 0x20;
		}
		String maskValue = String.format("%02X", rssiCodeMaskedValue);
		int result = selectionCriterias.makeCriteria(
				4, 
				3, 
				maskValue, 
				bitAddress, 
				8, 
				0);
		
		LogUtil.log(3, LOG_ENABLED, TAG, "getTagSelect() model=" + model.name() + ", result=" + result);
		LogUtil.log(3, LOG_ENABLED, TAG, selectionCriterias.toString());
		
		return selectionCriterias;
	}
	
	public static SelectionCriterias getTagTemperatureCodeSelect(Model model) {
		// Only 403 has this criterion, so callers must handle null.
		if (model != Model.MODEL_403) {
			return null;
		}
		
		SelectionCriterias selectionCriterias = new SelectionCriterias();
		
		// A null mask of length 0 at bit 224, which is word 14 of bank 3.
		int result = selectionCriterias.makeCriteria(
				4, 
				3, 
				null,
				224,
				0,
				0);
		
		LogUtil.log(3, LOG_ENABLED, TAG, "getTagSelect() model=" + model.name() + ", result=" + result);
		LogUtil.log(3, LOG_ENABLED, TAG, selectionCriterias.toString());
		
		return selectionCriterias;
	}
}
