/*
 * Describes a selectable font and holds the built-in font catalogue. Each FontInfo pairs an
 * identifier and a name with a label for the user and a preview drawable. Fonts obtained elsewhere
 * also use a url, a local path and a downloaded flag. The static initializer fills fonts in a
 * fixed order, then separately fills fontNames, which maps font names, including alternate
 * spellings, to display names. The two tables are written independently, so adding or renaming a
 * font means editing both; both are public, mutable and built once when the class is initialized.
 */
package com.valmedex.actionvideo.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import slow.actionvideo.slowmotion.R;

public final class FontInfo {
	/**
	 * In every built-in entry, fontId and fontName hold the same string.
	 */
	public String fontId;
	public String fontName;
	/**
	 * Empty from the public constructor but null from the built-in one, so a blank check must
	 * cover both cases.
	 */
	public String url;
	public String path;
	public String displayName;	// Name to be displayed to the user.
	public int resId;			// The drawable ID of the image displaying the font name.
	/**
	 * Starts false from both constructors, and nothing in this class sets it to true.
	 */
	public boolean downloaded;
	
	/**
	 * Sets defaults for an entry that is filled in field by field: empty strings rather than null,
	 * and the generic font_default preview until a specific resId is assigned.
	 */
	public FontInfo() {
		fontId =  "";
		fontName = "";
		url = "";
		path = "";
		displayName = "";
		resId = R.drawable.font_default;
		downloaded = false;
	}
	
	/**
	 * Only the built-in list uses this. The url and path stay null and downloaded stays false, so
	 * code reading those fields must handle null.
	 */
	private FontInfo(String id, String name, String dispName, int resid) {
		this.fontId = id;
		this.fontName = name;
		this.url = null;
		this.path = null;
		this.displayName = dispName;
		this.resId = resid;
		this.downloaded = false;
	}
	
	/**
	 * Holds the built-in catalogue in the insertion order set by the static block. ArrayList is
	 * unsynchronized, so any change after class initialization needs outside coordination.
	 */
	public static final ArrayList<FontInfo> fonts = new ArrayList<FontInfo>();
	
	/**
	 * Looked up by font name, and get returns null for a name that is not a key. HashMap gives no
	 * iteration order, so ordered listings should come from fonts.
	 */
	public static final Map<String, String> fontNames;
	
	static {
		// This table maps the font names to the font images saved in the application resources.
		fonts.add(new FontInfo("AerojonesNF", "AerojonesNF", "AerojonesNF", R.drawable.font_35));
		// The drawable numbers do not follow the list order, so each entry's resId has to be
		// checked on its own.
		fonts.add(new FontInfo("AlphaMacAOE", "AlphaMacAOE", "AlphaMack AOE", R.drawable.font_19));
		fonts.add(new FontInfo("Amsterdrum_Grotesk", "Amsterdrum_Grotesk", "Amsterdrum Grotesk", R.drawable.font_36));
		fonts.add(new FontInfo("barbaro", "barbaro", "barbaro", R.drawable.font_43));
		fonts.add(new FontInfo("BeautySchoolDropout", "BeautySchoolDropout", "BeautySchoolDropout", R.drawable.font_44));
		fonts.add(new FontInfo("blowbrush","blowbrush", "BlowBrush", R.drawable.font_45));
		fonts.add(new FontInfo("ChainsawGeometric", "ChainsawGeometric", "Chainsaw Geometric", R.drawable.font_46));
		fonts.add(new FontInfo("Chava-Regular","Chava-Regular","Chava", R.drawable.font_47));
		fonts.add(new FontInfo("Children", "Children", "Children", R.drawable.font_37));
		fonts.add(new FontInfo("Clip", "Clip", "Amsterdrum Clip", R.drawable.font_38));
		fonts.add(new FontInfo("CREAMPUF4", "CREAMPUF4", "Creampuff", R.drawable.font_39));
		fonts.add(new FontInfo("Curely-FreeTypeface", "Curely-FreeTypeface", "Curely", R.drawable.font_48));
		fonts.add(new FontInfo("DymaxionScript", "DymaxionScript", "DymaxionScript", R.drawable.font_49));
		fonts.add(new FontInfo("EdselFont", "EdselFont", "EdselFont", R.drawable.font_50));
		fonts.add(new FontInfo("Fredericka the Great", "Fredericka the Great", "Fredericka the Great", R.drawable.font_5));
		fonts.add(new FontInfo("Frijole", "Frijole", "Frijole", R.drawable.font_6));
		fonts.add(new FontInfo("georgia", "georgia", "Georgia", R.drawable.font_20));
		fonts.add(new FontInfo("GrandPrixSpectacular", "GrandPrixSpectacular", "Grand Prix", R.drawable.font_51));
		fonts.add(new FontInfo("Grasshopper", "Grasshopper", "Grasshopper", R.drawable.font_40));
		fonts.add(new FontInfo("Heffer", "Heffer", "Heffer", R.drawable.font_9));
		fonts.add(new FontInfo("hetilica","hetilica","hetilica", R.drawable.font_41));
		fonts.add(new FontInfo("Kenney_Space","Kenney_Space", "Kenney Space", R.drawable.font_42));
		fonts.add(new FontInfo("impact","impact", "Impact", R.drawable.font_21));
		fonts.add(new FontInfo("LaffRiotNF", "LaffRiotNF", "LaffRiotNF", R.drawable.font_52));
		fonts.add(new FontInfo("Love Ya Like A Sister", "Love Ya Like A Sister", "Love Ya Like A Sister", R.drawable.font_7));
		fonts.add(new FontInfo("Marck Script", "Marck Script", "Marck Script", R.drawable.font_4));
		fonts.add(new FontInfo("Mesquito", "Mesquito", "Mesquito", R.drawable.font_10));
		fonts.add(new FontInfo("Mom-Outline", "Mom-Outline", "Mom", R.drawable.font_53));
		fonts.add(new FontInfo("Montmartre","Montmartre","Montmartre", R.drawable.font_22));
		fonts.add(new FontInfo("papercute","papercute", "PaperCute", R.drawable.font_23));
		fonts.add(new FontInfo("ParisBlack","ParisBlack", "Paris", R.drawable.font_24));
		fonts.add(new FontInfo("Playbill", "Playbill", "Playbill", R.drawable.font_11));
		fonts.add(new FontInfo("Rufscript","Rufscript","Rufscript", R.drawable.font_17));
		fonts.add(new FontInfo("Sacramento", "Sacramento", "Sacramento", R.drawable.font_2));
		fonts.add(new FontInfo("Slackey", "Slackey", "Slackey", R.drawable.font_8));
		fonts.add(new FontInfo("Special Elite", "Special Elite", "Special Elite", R.drawable.font_3));
		fonts.add(new FontInfo("verdana_regular","verdana_regular","Verdana", R.drawable.font_18));
		fonts.add(new FontInfo("Walter Turncoat", "Walter Turncoat", "Walter Turncoat", R.drawable.font_1));
		// Display names may be non-Latin text while the id stays ASCII.
		fonts.add(new FontInfo("POP08", "POP08", "雅坊 POP08", R.drawable.font_25));
		fonts.add(new FontInfo("Datc5", "Datc5", "書法家行書體", R.drawable.font_26));
		fonts.add(new FontInfo("Datx2", "Datx2", "書法家淡古印", R.drawable.font_27));
		fonts.add(new FontInfo("Daty7", "Daty7", "書法家粗圓體", R.drawable.font_28));
		fonts.add(new FontInfo("Datz5", "Datz5", "書法家綜藝體", R.drawable.font_29));
		fonts.add(new FontInfo("Dash7", "Dash7", "書法家簡粗黑體", R.drawable.font_30));
		fonts.add(new FontInfo("Dask5", "Dask5", "書法家簡中楷體", R.drawable.font_31));
		fonts.add(new FontInfo("Dast5", "Dast5", "書法家簡草楷體", R.drawable.font_32));
		fonts.add(new FontInfo("Dasw5", "Dasw5", "書法家簡魏碑", R.drawable.font_33));
		fonts.add(new FontInfo("Dasy5", "Dasy5", "書法家簡中圓體", R.drawable.font_34));
		
		
		// Filled after fonts, and a name can map to a different label here than in fonts. Clip
		// gives Clip here but Amsterdrum Clip in fonts, and barbaro gives Barbaro here but barbaro
		// in fonts.
		fontNames = new HashMap<String, String>();
		
		// This table maps font names to the full display names of the fonts.
		fontNames.put("Walter Turncoat", "Walter Turncoat");
		fontNames.put("Sacramento", "Sacramento");
		fontNames.put("Special Elite", "Special Elite");
		fontNames.put("Marck Script", "Marck Script");
		fontNames.put("Fredericka the Great", "Fredericka the Great");
		fontNames.put("Frijole", "Frijole");
		fontNames.put("Love Ya Like A Sister", "Love Ya Like A Sister");
		fontNames.put("POP08", "雅坊 POP08");
		fontNames.put("Datc5", "書法家行書體");
		fontNames.put("Datx2", "書法家淡古印");
		fontNames.put("Daty7", "書法家粗圓體");
		fontNames.put("Datz5", "書法家綜藝體");
		fontNames.put("Dash7", "書法家簡粗黑體");
		fontNames.put("Dask5", "書法家簡中楷體");
		fontNames.put("Dast5", "書法家簡草楷體");
		fontNames.put("Dasw5", "書法家簡魏碑");
		fontNames.put("Dasy5", "書法家簡中圓體");	
		// Alternate keys such as this one, Frijole-Regular, SpecialElite and WalterTurncoat are
		// not used as any fontName in fonts, so both spellings resolve to the same label.
		fontNames.put("FrederickatheGreat-Regular", "Fredericka the Great");
		fontNames.put("Heffer","Heffer");
		fontNames.put("Mesquito","Mesquito");
		fontNames.put("Playbill","Playbill");
		fontNames.put("Rufscript","Rufscript");
		fontNames.put("verdana_regular","Verdana");
		fontNames.put("AlphaMacAOE","AlphaMack AOE");
		fontNames.put("Frijole-Regular","Frijole");
		fontNames.put("georgia","Georgia");
		fontNames.put("impact","Impact");
		fontNames.put("Montmartre","Montmartre");
		fontNames.put("papercute","PaperCute");
		fontNames.put("ParisBlack","Paris");
		fontNames.put("Sacramento-Regular","Sacramento");
		fontNames.put("Slackey","Slackey");
		fontNames.put("SpecialElite","Special Elite");
		fontNames.put("WalterTurncoat","Walter Turncoat");
		fontNames.put("AerojonesNF", "AerojonesNF");
		fontNames.put("Amsterdrum_Grotesk", "Amsterdrum Grotesk");
		fontNames.put("barbaro", "Barbaro");
		fontNames.put("Children", "Children");
		fontNames.put("Clip", "Clip");
		fontNames.put("CREAMPUF4", "Creampuff");
		fontNames.put("Grasshopper", "Grasshopper");
		fontNames.put("hetilica", "hetilica");
		fontNames.put("Kenney_Space","Kenney Space");
		fontNames.put("BeautySchoolDropout", "BeautySchoolDropout");
		fontNames.put("blowbrush","BlowBrush");
		fontNames.put("ChainsawGeometric", "Chainsaw Geometric");
		fontNames.put("Chava-Regular","Chava");
		fontNames.put("Curely-FreeTypeface", "Curely");
		fontNames.put("DymaxionScript", "DymaxionScript");
		fontNames.put("EdselFont", "EdselFont");
		fontNames.put("GrandPrixSpectacular", "Grand Prix");
		fontNames.put("LaffRiotNF", "LaffRiotNF");
		fontNames.put("Mom-Outline", "Mom");
	}
}
