/*
 * Parses a single-line vCard 4.0 string by walking a StringBuilder forward with fixed offsets and
 * marker searches, then hands the extracted name, organization, phone and email to the system
 * contact editor through an insert intent. The constructor captures the Qt activity once as the
 * context. add_VCard returns false when that context was absent, when the BEGIN/END markers are
 * missing, when the version is not 4.0, or when a marker search runs the buffer out of range.
 * Fields must come in the order name, ORG, ROLE or TITLE, TEL, ADR, EMAIL, REV.
 */
package de.lanlavel.e2bsc.providers;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;

import org.qtproject.qt.android.QtNative;

public class BBContacts {
    /**
     * Null when no Qt activity existed at construction, which makes every add_VCard call return
     * false at once.
     */
    Context context;

    public BBContacts() {
        if(QtNative.activity() == null){
            context = null;
        }
        else{
            context = QtNative.activity();
        }
    }

    public boolean add_VCard(String vcard) {
        if(context == null) return false;
        if(!vcard.startsWith("BEGIN:VCARD") || !vcard.endsWith("END:VCARD")) return false;                        // Basic check for right VCARD

        // Removing every line feed turns the card into one continuous string, so each marker
        // directly follows the value before it and the fixed offsets below line up.
        vcard = vcard.replace("\n","");

        String name = "";
        String company = "";
        String phone_type = "";
        String phone = "";
        String email = "";
        String fname = "";
        String sname = "";
        String ohnenname = "";
        String praefix = "";

        StringBuilder str_buf = new StringBuilder(vcard);
        try {
            // Fixed offsets: 11 characters for BEGIN:VCARD and 8 for VERSION:, then the next 3
            // characters must read 4.0.
            str_buf.delete(0, 11); // BEGIN:VCARD
            str_buf.delete(0, 8); // VERSION:
            if (!str_buf.substring(0, 3).equals("4.0")) return false; // Version of VCARD

            str_buf.delete(0, 3);
            // Drops two more characters before the name, then cuts each of the four components at
            // the next ";" along with that separator. For example, "Doe;John;;Dr.;" gives sname
            // "Doe", fname "John", ohnenname "" and praefix "Dr.".
            str_buf.delete(0, 2);
            sname = str_buf.substring(0, str_buf.indexOf(";"));
            str_buf.delete(0, sname.length() + 1);

            fname = str_buf.substring(0, str_buf.indexOf(";"));
            str_buf.delete(0, fname.length() + 1);

            ohnenname = str_buf.substring(0, str_buf.indexOf(";"));
            str_buf.delete(0, ohnenname.length() + 1);

            praefix = str_buf.substring(0, str_buf.indexOf(";"));
            str_buf.delete(0, praefix.length() + 1);

            // With the example above this yields "John Doe " with a trailing space; praefix is
            // read but not used.
            name = fname + " " + sname + " " + ohnenname;


            // Skips ahead to ORG:. If the marker is absent, indexOf gives -1 and delete(0, -1)
            // throws StringIndexOutOfBoundsException, which the catch below turns into false.
            str_buf.delete(0, str_buf.indexOf("ORG:"));
            str_buf.delete(0, 4); // ORG:
            // Company is the text before ROLE: when that marker appears after position 0,
            // otherwise the text before TITLE:. The cut removes up to the end of the marker, and
            // the following TEL search skips the role or title value.
            if (str_buf.indexOf("ROLE:") > 0) {
                company = str_buf.substring(0, str_buf.indexOf("ROLE:"));
                str_buf.delete(0, str_buf.indexOf("ROLE:") + 5);
            } else {
                company = str_buf.substring(0, str_buf.indexOf("TITLE:"));
                str_buf.delete(0, str_buf.indexOf("TITLE:") + 6);
            }

            str_buf.delete(0, str_buf.indexOf("TEL;TYPE="));
            str_buf.delete(0, 9); // TEL;TYPE=
            phone_type = str_buf.substring(0, str_buf.indexOf(";"));
            str_buf.delete(0, phone_type.length() + 1);

            // After the phone type, 14 more characters are dropped; the number is then everything
            // up to the ADR;TYPE marker.
            str_buf.delete(0, 14);
            phone = str_buf.substring(0, str_buf.indexOf("ADR;TYPE"));
            str_buf.delete(0, str_buf.indexOf("ADR;TYPE") + 8);

            // Email is everything between EMAIL: and REV:.
            str_buf.delete(0, str_buf.indexOf("EMAIL:") + 6);
            email = str_buf.substring(0, str_buf.indexOf("REV:"));
        } catch (StringIndexOutOfBoundsException e){
            e.printStackTrace();
            return false;
        }

        Intent insertIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
        insertIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

        // The editor is started only if some app handles the insert action; when none does,
        // nothing is shown but the method still returns true.
        if (insertIntent.resolveActivity(context.getPackageManager()) != null) {
            insertIntent.putExtra(ContactsContract.Intents.Insert.NAME, name);
            insertIntent.putExtra(ContactsContract.Intents.Insert.PHONETIC_NAME, "");
            insertIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, company);
            insertIntent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, "");
            insertIntent.putExtra(ContactsContract.Intents.Insert.NOTES, "");
            insertIntent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
            insertIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, phone_type);
            insertIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);

            context.startActivity(insertIntent);
        }

        return true;
    }
}
