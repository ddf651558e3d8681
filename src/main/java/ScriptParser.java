/*
 * Splits a byte buffer into text lines, then reads them one at a time as script commands through a
 * cursor, index, into the line vector. parseScript must run first, since every other method reads
 * lines. readCommand matches the current line against COMMANDS and returns the table position;
 * callers compare it with fixed codes such as 14 and 21 for jumps and 30 for "}". getArgument and
 * parseByteArg read the bracketed arguments of that same line. currentLine is static, so every
 * instance shares it.
 */
import java.util.Vector;

public class ScriptParser {
	public Vector lines;
	public int index;
	public int lastIndex = 0;
	public static String currentLine;
	
	/**
	 * An entry's position is its command code, so reordering or inserting entries changes every
	 * code.
	 */
	public static final String COMMANDS[] =
	{
		"//"
		,"START"
		,"PRINTF"
		,"WAITKEY"
		,"WHILE"
		,"CHECKMENU"
		,"LOADMENUITEM"
		,"LOADSCRIPT"
		,"IFNOT"
		,"IF"
		,"FLGON"
		,"LOADPIC"
		,"CLEARTEXT"
		,"ENDWHILE"
		,"GOTO"
		,"INITMENU"
		,"FLGOFF"
		,"IFMENU"
		,"SETGIFXY"
		,"CLEARPIC"
		,"WAITTIME"
		,"CALL"
		,"RETURN"
		,"CLEARFLG"
		,"FLGSET"
		,"FLGINC"
		,"FLGINC"
		,"IFVAL"
		,"END"
		,"DRAWPIC"
		,"}"
		,"$"
		,"MENUITEM"	
	};

	public boolean setIndex(int i)
	{
		index = i;
	return true;
	}
	
	public int getIndex() 
	{
	return index;
	}
	
	public void advance() 
	{
		index++;
		// Past the last line, currentLine becomes empty rather than failing.
		currentLine = index < lines.size() ? (String) lines.elementAt(index) : "";
	}// of advance
	
	public boolean jumpToLabel() 
	{
		// Only GOTO (14) and CALL (21) lines carry a label, taken from their first argument.
		if ((readCommand() != 14) && (readCommand() != 21))
		{
			return false;
		}
		
		String label = getArgument(0);
		
		for (int i = 0; i < lines.size(); i++)
		{
			String curstr = (String) lines.elementAt(i);
	
			int dollarIndex = curstr.indexOf('$');
			int colonIndex = curstr.indexOf(':');
	               
			// A label line has '$' before ':', so "$intro:" yields "intro".
			if (dollarIndex >= 0 && colonIndex >= 0 && colonIndex > dollarIndex) 
			{
				String curlabel = curstr.substring(dollarIndex + 1, colonIndex);
					
				if (curlabel.compareTo(label) == 0) 
				{
	                		index=i;
	                		return true;
		    		}
			}                                                  
		}
		System.out.println("can't found goto label = "+label);
	return false;
	}// of jumpToLabel
	
	/**
	 * Starts from the line after the cursor and stops on a "}" line (30) or past the end (-1),
	 * returning that code.
	 */
	public int runUntilEnd() 
	{	                	
		advance();    
		int command = readCommand();
		while (command != 30 && command != -1) // "}" or end of script
		{
			advance();
			command = readCommand();
		}
		
	return command;
	}// of rununtilend
	
	public int readCommand() 
	{
		// -1 means past the end, while -100 means the line matches no command.
		if (index >= lines.size())
		{
			currentLine = "";
			
			return -1;			
		}

	    int nFoundIndex = -1;
	    int nFoundLen = -1;
	    int nCommandValue = -100;
	
	    for (int i = 0; i < COMMANDS.length; i++)
	    {
		int iIndex = ((String)lines.elementAt(index)).indexOf(COMMANDS[i]);
	
		// The earliest match in the line wins, and at equal positions the longer name wins:
		// "IFNOT(" gives 8 rather than IF's 9, and "IFMENU(" replaces IF with 17.
		if (iIndex >= 0 && (nFoundIndex == -1 || iIndex < nFoundIndex || (COMMANDS[i].length() > nFoundLen && iIndex == nFoundIndex)))
		{
			nFoundIndex = iIndex;
			nFoundLen = COMMANDS[i].length();
			nCommandValue = i;
		}
	    }

	    currentLine = ((String)lines.elementAt(index));

	return nCommandValue;
	}// of readCommand
	
	public int parseByteArg(int number) 
	{
	    String arg;
	    int b=-1;
	    arg = getArgument(number);
	    if (arg.length() == 3) 
	    {
	        // The first character counts hundreds from 'A', so "B55" gives 100+50+5 = 155, and
	        // "C56" gives 256, which is out of range and returns -1; any length other than 3 also
	        // gives -1.
	        b = ((arg.charAt(0) - 'A') * 100) + ((arg.charAt(1) - '0') * 10) + (arg.charAt(2) - '0');
		if (b < 0 || b > 255)
	            b=-1;
	    }
	return b;
	}// of parseByteArg
	
	public String getArgument(int number) 
	{
	    int start, end, i;
	    String arg = (String)lines.elementAt(index);
	    int start_p = arg.indexOf('(');
	    int end_p = arg.indexOf(')');
	
	    if (start_p == -1 || end_p == -1) 
	    {
	        return null;
	    }
	
	    String result = null;
	    start = start_p + 1;
	    // Arguments are zero-based and lie between the first '(' and first ')'; null means a
	    // missing bracket or an absent or empty argument.
	    for (i = 0; i <= number; i++) 
	    {
	        boolean string_arg = false;
	        if (i > 0 && start < end_p) 
	        {
	            for (; !(arg.charAt(start) == ',');) 
	            {
	                if (++start >= end_p)
	                    return null;
	            }
	            start++;
	        }
	
		char b = arg.charAt(start);
	        // Leading blanks and a quote are skipped, and a quote makes the argument run to the
	        // closing quote, so it may hold spaces and commas.
	        for (; b == ' ' || b == '\t' || b == '"';) 
	        {
	             	if (start >= end_p)
	               		break;
		
		        if (b == '"')
		           	string_arg = true;
		        start++;
			b = arg.charAt(start);
	        }
	
	        if (start == end_p)
	            return null;
	        end = start;
	        if (string_arg) 
	        {
	            for (;arg.charAt(end) != '"' && end <= end_p;)
		           	end++;

	            if (end <= end_p)
	            {
	                result = arg.substring(start, end);
	            }
	            else
	                result = null;
	        } 
	        else 
	        {
	            // An unquoted argument ends at a blank, tab, comma or ')'; in PRINTF("hi there",
	            // 3), argument 0 is hi there and argument 1 is 3.
	            for (; !(arg.charAt(end) == ' '||arg.charAt(end) == '\t' || arg.charAt(end) == ',') && end < end_p;)
			end++;
	
		    if (end > start)
	            {
	                result = arg.substring(start, end);
	            }
	            else
	                result = null;
	        }
	        start = end;
	    }
	
	return result;
	}// of getArgument
		
	
	public boolean parseScript(byte[] script) 
	{
		try
		{
		int from = 0;
		lines = new Vector();
		
		int count = 0;
		for(int i=0; i <= script.length; i++)
		{
			// CR, LF and the end of the data end a line; the empty span in CRLF is dropped, so
			// indices count only non-empty lines.
			if(i == script.length || script[i] == 0x0d || script[i] == 0x0a)
			{
			    if(i-from > 0)
			    {			    
				count++;

				String str = new String(script, from, i-from, "UTF-8");

				lines.addElement(str);

				if(count == 9)
				{
					System.out.println("line width = " + str.length());
					System.out.println("line = "+ str);
					System.out.println("from buffer ="+from);
					System.out.println("to buffer = "+i);
				}
			    }

				from = i+1;

		        }
		}		
		} catch (Exception ex)
		{
			// Lines split before the error stay in place, and the method still returns true.
			ex.printStackTrace();
			System.out.println("error on parse script = "+ex.getMessage());
		}
		
		// Each parse restarts the cursor at the first line.
		index = 0;
		lastIndex = index;

		System.out.println("after parse vector size = "+lines.size());

												
	return true;
	}

}
