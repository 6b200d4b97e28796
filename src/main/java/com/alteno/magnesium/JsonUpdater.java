package com.alteno.magnesium;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUpdater
{
    /**
     * The first argument is the JSON text itself. Missing or malformed input exits with status 1.
     */
    public static void main(String[] args)
    {
        String fileContents;
        if (args.length > 0)
        {
            try
            {

                fileContents = args[0];
                /* Validate the argument as JSON before converting */
                new JSONObject(fileContents);
                Submission submission = new Submission(fileContents);
                System.out.print(submission.generate());
            }
            catch (JSONException e)
            {
                System.err.println("Bad JSON: " + e.getMessage());
                System.exit(1);
            }
        }
        else
        {
            System.err.println("No arguments");
            System.exit(1);
        }
    }

    public static String formatODT(OffsetDateTime odt, DateTimeFormatter dtf) {

        /** format the time, appending "00" to an offset given in hours only */

        String formattedODT = odt.format(dtf);
        // With a single-X pattern, a whole-hour offset prints as hours only, so "+05" becomes
        // "+0500". UTC prints "Z" and "+0530" already has its minutes; both are left unchanged.
        final char sign = formattedODT.charAt(formattedODT.length() - 3);
        if (sign == '+' || sign == '-')
        {
            formattedODT += "00";
        }
        return formattedODT;

    }
}
