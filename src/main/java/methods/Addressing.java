/*
 * Turns a latitude and longitude into text through the platform Geocoder in the default locale,
 * asking for at most one result. ResolveAddress returns a comma-joined street, city and country,
 * and getCountry returns only the country name. An I/O failure or no match gives an empty string.
 */
package methods;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class Addressing {

	public static String ResolveAddress(double lat, double lon, Context con) {		
		List<Address> addresses;
		String addressOutput = "";
        Geocoder gcd = new Geocoder(con, Locale.getDefault());
        try {
			addresses = gcd.getFromLocation(lat, lon, 1);
		} catch (IOException e) {
			e.printStackTrace();
			addressOutput = "";
			return addressOutput;
		}

        if (addresses != null && addresses.size() > 0 ){
        	Address address = addresses.get(0);
        	 // The street is the first address line only when more than one line exists, else it
        	 // is empty. A missing locality is replaced by the country, so such an address comes
        	 // out as ", C, C".
        	 addressOutput = String.format(
        	         "%s, %s, %s", 
        	         // If there's a street address, add it
        	         address.getMaxAddressLineIndex() > 0 ?
        	                address.getAddressLine(0) : "",
        	         // Locality is usually a city
        	         address.getLocality() == null? address.getCountryName():address.getLocality(),
        	         // The country of the address
        	         address.getCountryName());
        	 Log.v("Address",addressOutput);
        }
		return addressOutput;
		}
	
	public static String getCountry(double lat, double lon, Context con) {		
		List<Address> addresses;
		String addressOutput = "";
        Geocoder gcd = new Geocoder(con, Locale.getDefault());
        try {
			addresses = gcd.getFromLocation(lat, lon, 1);
		} catch (IOException e) {
			e.printStackTrace();
			addressOutput = "";
			return addressOutput;
		}

        if (addresses != null && addresses.size() > 0 ){
        	Address address = addresses.get(0);
        	 addressOutput = address.getCountryName();
        }
		return addressOutput;
		}
}
