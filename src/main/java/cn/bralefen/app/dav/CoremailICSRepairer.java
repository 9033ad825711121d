package cn.bralefen.app.dav;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * Patches iCalendar text by splicing strings around fixed property markers. Every step assumes
 * "\n" line endings.
 */
public class CoremailICSRepairer implements ICSRepairer {
	
	public static final String NEXT_LINE = "\n";
	public static final String END_VEVENT = "END:VEVENT";
	public static final String END_VCALENDAR = "END:VCALENDAR";

	@Override
	public String repair(String ics) {
		return replaceTag(fixStandard(ics));
	}
	
	/**
	 * Runs only when re lacks a trailing END:VCALENDAR line, and then rebuilds from ics. A final
	 * line that is a strict prefix of a tag is completed, otherwise the tag is appended; e.g.
	 * "END:VEV" becomes END:VEVENT, then END:VCALENDAR is added.
	 */
	private String fixEndTag(String ics, String re) {
		if(!re.endsWith(END_VCALENDAR+NEXT_LINE)){
			String[] strs = ics.split(NEXT_LINE);
			List<String> lines = new LinkedList<String>();
			
			for(String s : strs) {
				lines.add(s);
			}

			String[] tags = new String[] {END_VEVENT, END_VCALENDAR};
			for(String tag : tags) {
                String lastLine = lines.get(lines.size()-1);
				if(tag.startsWith(lastLine) && !tag.equals(lastLine)) {
					lines.set(lines.size() - 1, tag);
							
				}else{
					lines.add(tag);
				}
			}
			
			StringBuilder stringBuilder = new StringBuilder();
			for(String str : lines) {
				stringBuilder.append(str+NEXT_LINE);
			}
			re = stringBuilder.toString();
			
		}
		Log.d("Coremail_Dav", "ICS after fixed:" + re);
		return re;
	}
	
	
	@SuppressWarnings("unused")
	private String removeRRule(String re) {
		if(re.contains("RRULE:")){
			// "." stops at a newline, so each match removes one RRULE line with its newline.
			final String[] split = re.split("RRULE:.+\n");
			final StringBuilder sb = new StringBuilder();
			for(String st : split){
				sb.append(st);
			}
			re = sb.toString();
		}
		return re;
	}
	
    /**
     * Copies the text from the first DTSTART; through the end of the next DTEND; line and inserts
     * it just before the first END:STANDARD line. If a marker is missing, the text is kept as it is.
     */
    private String fixStandard(String ics) {    	
    	if (ics.indexOf("DTSTART;") < 0 || ics.indexOf("DTEND;", ics.indexOf("DTSTART;")) < 0
    			|| ics.indexOf("END:STANDARD\n") < 0)
    		return ics;
    	String dtStart = ics.substring(ics.indexOf("DTSTART;"));
    	String dtEnd=dtStart.substring(dtStart.indexOf("DTEND;")); 
    	dtEnd=dtEnd.substring(0,dtEnd.indexOf("\n")+1); 
    	dtStart=dtStart.substring(0,dtStart.indexOf(dtEnd)+dtEnd.length()); 
         String begin=ics.substring(0,ics.indexOf("END:STANDARD\n")); 
         String end=ics.substring(ics.indexOf("END:STANDARD\n")); 
    	return begin + dtStart + end;
    	
    }

	/**
	 * Each value runs from its tag to just before the newline that precedes the next tag. The tags
	 * must come in the orders DESCRIPTION…URL, LOCATION…SUMMARY and SUMMARY…UID; a pair that is
	 * missing or out of order is left as it is.
	 */
	private String replaceTag(String re1) {
		if (re1.indexOf("DESCRIPTION:") >= 0 && re1.indexOf("URL:") > re1.indexOf("DESCRIPTION:")) {
		String description=re1.substring(re1.indexOf("DESCRIPTION:"),re1.indexOf("URL:")-1); 
        // Inner newlines become a literal backslash followed by n, so the value stays on one line.
        // For example, SUMMARY:a, newline, b becomes the single line SUMMARY:a\nb.
        description=description.replaceAll("\\n", "\\\\n"); 
        String begin=re1.substring(0,re1.indexOf("DESCRIPTION:")); 
        String end=re1.substring(re1.indexOf("URL:")); 
        // Puts back the newline that the -1 above left out, before the next tag.
        re1=begin+description+"\n"+end;
		}
        
		if (re1.indexOf("LOCATION:") >= 0 && re1.indexOf("SUMMARY:") > re1.indexOf("LOCATION:")) {
        String doc=re1.substring(re1.indexOf("LOCATION:"),re1.indexOf("SUMMARY:")-1); 
        doc=doc.replaceAll("\\n", "\\\\n"); 
        String begin=re1.substring(0,re1.indexOf("LOCATION:")); 
        String end=re1.substring(re1.indexOf("SUMMARY:")); 
        re1=begin+doc+"\n"+end;
		}
        
		if (re1.indexOf("SUMMARY:") >= 0 && re1.indexOf("UID:") > re1.indexOf("SUMMARY:")) {
        String summary=re1.substring(re1.indexOf("SUMMARY:"),re1.indexOf("UID:")-1); 
        summary=summary.replaceAll("\\n", "\\\\n"); 
        String begin=re1.substring(0,re1.indexOf("SUMMARY:")); 
        String end=re1.substring(re1.indexOf("UID:")); 
        re1=begin+summary+"\n"+end;
		}
        
        return re1;
	}
}
