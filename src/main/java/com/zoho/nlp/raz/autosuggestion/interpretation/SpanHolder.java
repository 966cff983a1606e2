/*
 * Keeps two optional span labels, one from setNERSpanInfo and one from setHistoricalSpanInfo, and
 * getSpanInfo merges them into one label, preferring the historical one.
 */
package com.zoho.nlp.raz.autosuggestion.interpretation;

public class SpanHolder{
	
	private String nerSpanInfo;
	
	private String historicalSpanInfo;

	public void setNERSpanInfo(String spanInfo){
		this.nerSpanInfo = spanInfo;
	}
	
	public void setHistoricalSpanInfo(String historicalSpanInfo){
		this.historicalSpanInfo = historicalSpanInfo;
	}

	public String getSpanInfo(){
		if(historicalSpanInfo != null && nerSpanInfo != null){
			// The NER label wins only when the two labels are a measure/dimension swap at the same
			// stage, Start with Start or Continue with Continue; for example, historical
			// measure_Start with NER measure_Continue returns measure_Start.
			if((historicalSpanInfo.equals("measure_Start") && nerSpanInfo.equals("dimension_Start")) 
					|| (historicalSpanInfo.equals("measure_Continue") && nerSpanInfo.equals("dimension_Continue"))
					|| (historicalSpanInfo.equals("dimension_Start") && nerSpanInfo.equals("measure_Start")) 
					|| (historicalSpanInfo.equals("dimension_Continue") && nerSpanInfo.equals("measure_Continue"))){
					
					return nerSpanInfo;
			}
			else {
				return historicalSpanInfo;
			}
		}
		else if (historicalSpanInfo != null){
			return historicalSpanInfo;
		}
		else if (nerSpanInfo != null){
			return nerSpanInfo;
		}
		
		return null;
	}
	
}
