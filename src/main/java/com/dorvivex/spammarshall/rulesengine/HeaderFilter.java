package com.dorvivex.spammarshall.rulesengine;

/**
 * Filter rule aimed at one header part, chosen by the HPART_ codes. The display strings are also
 * what setHeaderPartStr accepts.
 */
public class HeaderFilter extends ContentFilter{
	
	// Common Header Parts
	public static final int HPART_INVALID = -200;
	public static final int HPART_DATE = 200;
	public static final String HPART_DATE_STR = "Date";
	
	public static final int HPART_TO = 201;
	public static final String HPART_TO_STR = "To";
	public static final int HPART_CC = 203;
	public static final String HPART_CC_STR = "CC";
	
	public static final int HPART_BCC = 204;
	public static final String HPART_BCC_STR = "BCC";
	
	public static final int HPART_CONTENT_TYPE = 205;
	public static final String HPART_CONTENT_TYPE_STR = "Content Type";
	
	/**
	 * Stays 0 until set. That matches no HPART_ code, so getHeaderPartStr reports "Invalid
	 * header".
	 */
	private int headerPart;

	/**
	 * Constructor
	 *
	 * @param		see #"ContentFilter" constructor for more information
	 * @exception   none
	 */
	
	public HeaderFilter(String ruleValue, int ruleWeight, int ruleOperator){
		super(ruleValue, ruleWeight, ruleOperator);
	}
	
	public HeaderFilter (){
		
	}

	/**
	 * Returns a copy of this filter
	 */
	public Object clone() {
		// Built empty, then filled through copy, so headerPart and the inherited fields come
		// across together.
		HeaderFilter result = new HeaderFilter();
		result.copy( this);
		return result;
	}

	/**
	 * Copies passed in object's values in this one. For deep copies,
	 * see {@link #clone() clone()}.
	 *
	 * @param		ContentFilter. Rule from which everything is to be copied from
	 * @return      none
	 * @exception   none
	 */
	public void copy(ContentFilter obj) {
		// headerPart is copied only from another HeaderFilter. The remaining fields come from
		// super.copy either way.
		if( obj instanceof HeaderFilter) {
			headerPart = ((HeaderFilter)obj).getHeaderPart();
		}
		super.copy( obj);
	}

	/**
	 * Compares with another filter, including the header part
	 */
	public boolean equalsOld(Object obj) {
		
		// Header parts are compared only after the inherited fields match.
		if( obj instanceof HeaderFilter && super.equals( obj))
			return ((HeaderFilter)obj).headerPart == headerPart;
		else
			return false;
	}

	public int getFilterType(){
		return FT_HEADER;
	}
	
	public String getFilterTypeStr(){
		return "header";
	}
	
	public int getHeaderPart() {
		return headerPart;
	}
	
	public String getHeaderPartStr(){
		switch (headerPart){
			case HPART_BCC:
				return HPART_BCC_STR;
			case HPART_CC:
				return HPART_CC_STR;
			case HPART_TO:
				return HPART_TO_STR;
			case HPART_DATE:
				return HPART_DATE_STR;
			case HPART_CONTENT_TYPE:
				return HPART_CONTENT_TYPE_STR;
		}
		return "Invalid header";
	}
	
	public void setHeaderPart(int p){
		headerPart = p;
	}
	
	public void setHeaderPartStr(String hString){
		// Matching is exact and case-sensitive. An unknown string leaves headerPart as it was;
		// keep this in step with getHeaderPartStr.
		if (hString.equals(HPART_BCC_STR)){
			headerPart = HPART_BCC;
		}
		else if (hString.equals(HPART_CC_STR)){
			headerPart = HPART_CC;
		}
		else if (hString.equals(HPART_TO_STR)){
			headerPart = HPART_TO;		
		}
		else if (hString.equals(HPART_DATE_STR)){
			headerPart = HPART_DATE;
		}
		else if (hString.equals(HPART_CONTENT_TYPE_STR)){
			headerPart = HPART_CONTENT_TYPE;
		}
	
	}
}
