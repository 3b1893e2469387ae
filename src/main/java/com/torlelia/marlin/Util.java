/*
 * Stateless helpers: a CRC-16 with the reflected polynomial 0xA001 over arrays of hex byte
 * strings, hex and text conversions, coordinate range checks, great-circle distance and initial
 * bearing, and degrees-minutes-seconds formatting. The geographic methods validate with
 * checkCoordinatesDouble first and return -1 or null for out-of-range input.
 */
package com.torlelia.marlin;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

public class Util {

    final int polynom           =  0xA001;                                  //0XA001 ist 1010 0000 0000 0001  -> steht für X^15+X^13+X^0 //40961 in Dezimaldarstellung

    public Util(){

    }

    /**
     * Runs the CRC from 0 over every element, including any CRC bytes left in the array, and is
     * true only when the remainder is exactly 0. null gives false, while an empty array gives true
     * because the remainder stays 0.
     */
    public boolean checkCRC(String[] command){

        boolean result = false;

        if(command == null) return result;

        int temp = 0;
        int crc = 0x00000000;

        for (String s : command) {

            try {
                // An element that is not valid hex counts as 0 instead of aborting the check.
                temp = Integer.parseInt(s, 16);
            } catch (NumberFormatException e) {
                temp = 0;
            }

            // The element is XORed into the low bits, then eight identical steps, one per bit,
            // shift right and XOR the polynomial whenever the bit shifted out was 1.
            crc ^= temp;
            //Unroll for loop
            if ((crc & 0x0001) == 1) {
                crc >>>= 1;
                crc ^= polynom;
            } else crc >>>= 1;
            if ((crc & 0x0001) == 1) {
                crc >>>= 1;
                crc ^= polynom;
            } else crc >>>= 1;
            if ((crc & 0x0001) == 1) {
                crc >>>= 1;
                crc ^= polynom;
            } else crc >>>= 1;
            if ((crc & 0x0001) == 1) {
                crc >>>= 1;
                crc ^= polynom;
            } else crc >>>= 1;
            if ((crc & 0x0001) == 1) {
                crc >>>= 1;
                crc ^= polynom;
            } else crc >>>= 1;
            if ((crc & 0x0001) == 1) {
                crc >>>= 1;
                crc ^= polynom;
            } else crc >>>= 1;
            if ((crc & 0x0001) == 1) {
                crc >>>= 1;
                crc ^= polynom;
            } else crc >>>= 1;
            if ((crc & 0x0001) == 1) {
                crc >>>= 1;
                crc ^= polynom;
            } else crc >>>= 1;
        }

        if(crc == 0) {
            result = true;
        }
        return result;
    }

    /**
     * Covers only indices 1 through length-4, skipping the first element and the last three;
     * length 8 uses indices 1 to 4. With fewer than 5 elements nothing is covered and the result
     * is {"00","00"}, and null returns null.
     */
    public String[] calculateCRC(String[] command) {

        int crc = 0x00000000;
        int temp = 0;
        String[] result = null;

        if (command == null) return result;

        for (int i = 1; i < command.length - 3; i++) {

            try {
                temp = Integer.parseInt(command[i], 16);
            } catch (NumberFormatException e) {
                temp = 0;
            }

            crc ^= temp;

            //Unroll the for loop
            if ((crc & 0x0001) == 1) {
                crc >>>= 1;
                crc ^= polynom;
            } else crc >>>= 1;
            if ((crc & 0x0001) == 1) {
                crc >>>= 1;
                crc ^= polynom;
            } else crc >>>= 1;
            if ((crc & 0x0001) == 1) {
                crc >>>= 1;
                crc ^= polynom;
            } else crc >>>= 1;
            if ((crc & 0x0001) == 1) {
                crc >>>= 1;
                crc ^= polynom;
            } else crc >>>= 1;
            if ((crc & 0x0001) == 1) {
                crc >>>= 1;
                crc ^= polynom;
            } else crc >>>= 1;
            if ((crc & 0x0001) == 1) {
                crc >>>= 1;
                crc ^= polynom;
            } else crc >>>= 1;
            if ((crc & 0x0001) == 1) {
                crc >>>= 1;
                crc ^= polynom;
            } else crc >>>= 1;
            if ((crc & 0x0001) == 1) {
                crc >>>= 1;
                crc ^= polynom;
            } else crc >>>= 1;
        }

        // Formatted as four uppercase hex digits and split high byte first, so 0x1A2B gives
        // {"1A","2B"}; with byte-sized elements the remainder never exceeds 16 bits.
        result =  splitString(String.format("%04X", crc), 2);
        return result;

    }
    /*
        Splits a string into substrings of length p_size. The last chunk may be shorter.
     */
    public String[] splitString(String pString, int p_size) {
        // The chunk count rounds up, so "12345" with size 2 gives 3 chunks, the last one "5",
        // which is filled after the loop to take whatever remains. An empty string gives a
        // zero-length array, and result[-1] then throws.
        String[] result = new String[(int) Math.ceil((double) pString.length() / (double) p_size)];
        int l = result.length-1;

        for(int i=0; i<l; i++) {
            result[i] = pString.substring(i*p_size, (i*p_size)+p_size);
        }
        result[result.length-1] = pString.substring(l*p_size);

        return result;
    }

    /**
     * Two characters per byte, high nibble first, so "0AFF" gives {0x0A, (byte)0xFF}; an odd
     * length makes charAt(i+1) throw at the last pair.
     */
    public byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Haversine distance in metres, rounded to int, or -1 if either point fails the range check.
     * For example, (0,0) to (0,1) is one degree, 0.0174533 rad, and times 6371 km that is 111.195
     * km, returned as 111195.
     */
    public int distance(double lat1, double lon1, double lat2, double lon2){

        //.. überprüfe die Koordinaten
        if(!checkCoordinatesDouble(lat1, lon1)) return -1;
        if(!checkCoordinatesDouble(lat2, lon2)) return -1;

        double R = 6371;//km
        double phi1 = Math.toRadians(lat2 - lat1);
        double lambda1 = Math.toRadians(lon2 - lon1);
        double phi2 = Math.toRadians(lat1);
        double phi3 = Math.toRadians(lat2);
        double a = pow(sin(phi1 / 2), 2) + cos(phi2) * cos(phi3) * pow(sin(lambda1 / 2), 2);
        double c = 2 * atan2(sqrt(a), sqrt(1 - a));
        return(int)Math.round((R * c) * 1000);//meter
    }

    /**
     * Initial bearing in degrees clockwise from north, or -1.0 for an out-of-range point. From
     * (0,0) to (0,1), y = sin 1° and x = 0, so atan2 gives 90°; toward (0,-1) it gives -90°, which
     * becomes 270.
     */
    public double bearing(double lat1, double lon1, double lat2, double lon2){

        double y = 0.0;
        double x = 0.0;
        double bearing = 0.0;

        double lambda1 = Math.toRadians(lon2 - lon1);

        if(!checkCoordinatesDouble(lat1, lon1)) return -1.0;
        if(!checkCoordinatesDouble(lat2, lon2)) return -1.0;

        double phi2 = Math.toRadians(lat1);
        double phi3 = Math.toRadians(lat2);

        y = sin(lambda1) * cos(phi3);
        x = cos(phi2) * sin(phi3) - sin(phi2) * cos(phi3) * cos(lambda1);
        bearing = atan2(y, x);

        //.. to degrees
        debug(Math.toDegrees(bearing));
        // Adding 360 before the modulo moves atan2's -180..180 range into 0..360.
        return (Math.toDegrees(bearing) + 360) % 360;
    }

    public void debug(Object o) {
        System.out.println("" + o.toString());
    }

    /**
     * Returns null in every case, including a null record.
     */
    public String parseBleAdvertisementDataForName(byte[] scanRecord) {

        String result = null;
        if(null == scanRecord) return result;
        int len = scanRecord.length;
        StringBuilder builder = new StringBuilder();

        //.. dump the raw record as hex, no name is extracted
        for(int i = 0; i<len;i++) {

            builder.append(String.format("%02X ", scanRecord[i]));
        }
        debug(builder.toString());
        return result;
    }

    /*
            Extract a sub-array from pSource
     */
    public byte[] extractBytes (byte[] pSource, int offset, int len) {
        // arraycopy throws IndexOutOfBoundsException when offset+len runs past the end of pSource.
        byte[] result = new byte[len];
        System.arraycopy(pSource, offset, result, 0, len);
        return result;
    }

    /**
     * Latitude is accepted in [-90, 90] inclusive and longitude in [-180, 180), so -180 passes but
     * 180 is rejected.
     */
    public  boolean checkCoordinates(float lat, float lon) {
        boolean result = false;

        if(lat <-90) return result;
        if(lat >90) return result;
        if(lon <-180) return result;
        if( lon >= 180) return result;

        result = true;
        return result;
    }

    public  boolean checkCoordinatesDouble(double lat, double lon) {
        boolean result = false;

        if(lat <-90) return result;
        if(lat >90) return result;
        if(lon <-180) return result;
        if( lon >= 180) return result;

        result = true;
        return result;
    }

  /**
   * Hemisphere letters come from the sign, minutes are truncated and seconds get two decimals, so
   * (48.5125, -122.25) gives 48°30'45.00" N and 122°15'0.00" W. String.format uses the default
   * locale, so the decimal separator may be a comma.
   */
  public String degreeToDegreeMinuteSecondsString (double latC, double lngC, boolean lineFeed) {

        String result = null;

      if(!checkCoordinatesDouble(latC, lngC)) return result;

        boolean latSouth = false;
        boolean lngWest = false;

        //.. handle latitude southern and northern hemisphere
        if (latC < 0) {
            latC = Math.abs(latC);
            latSouth = true;
        }
        //.. handle longitude western and eastern hemisphere
        if (lngC < 0) {
            lngC = Math.abs(lngC);
            lngWest = true;
        }

        int latitude_degrees = (int) latC;
        double latitude_remainder = latC - latitude_degrees;
        int latitude_minutes = (int) (60 * latitude_remainder);
        // 1f makes the minutes term a float, so the seconds, which are the part left after whole
        // minutes times 3600, carry float rounding.
        double latitude_seconds = (latitude_remainder - (1f * latitude_minutes / 60)) * 3600;
        double latSecDecs = 0.0;
        latSecDecs = Math.abs(latitude_seconds);
        String latString = "";
        if(latSouth) {
            latString = String.format("%d°%d'%.2f\" S", latitude_degrees, latitude_minutes, latSecDecs);
        }else{
            latString = String.format("%d°%d'%.2f\" N", latitude_degrees, latitude_minutes, latSecDecs);
        }

        int longitude_degrees = (int) lngC;
        double longitude_remainder = lngC - longitude_degrees;
        int longitude_minutes = (int) (60 * longitude_remainder);
        double longitude_seconds = (longitude_remainder - (1f * longitude_minutes / 60)) * 3600 + 0.0;
        double longSecDecs = Math.abs(longitude_seconds);
        String lngString = "";
        if(lngWest) {
            lngString = String.format("%d°%d'%.2f\" W", longitude_degrees, longitude_minutes,
                    longSecDecs);
        }else {
            lngString = String.format("%d°%d'%.2f\" E", longitude_degrees, longitude_minutes,
                    longSecDecs);
        }

        // lineFeed puts the longitude on its own line; otherwise a single space separates the two.
        if(lineFeed) {
            result = latString + "\n" + lngString;
        }else {
            result = latString + " " + lngString;
        }
        return result;
    }

    /**
     * Each part becomes one character from its hex code, so {"41","42"} gives "AB". If every part
     * is "00", an empty array included, twelve zero characters are returned instead, and a part
     * that is not hex throws NumberFormatException.
     */
    public String hexToAscii(String[] parts) {

        StringBuilder asciiString = new StringBuilder("");
        boolean status = true;
        for(String ss : parts){
            if(!ss.equals("00")) status = false;
        }

        if(!status) {
            for (String ss : parts) {

                asciiString.append((char) Integer.parseInt(ss, 16));

            }
            return asciiString.toString();
        }
        return "000000000000";
    }
}
