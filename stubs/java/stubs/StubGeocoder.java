// Stand-in for the platform's geocoding service, which Robolectric can't give (getFromLocationName
// times out there): a shadow of Geocoder, registered in robolectric.properties, that places a text by
// finding one of the towns or zips of stubs/data/places.txt in it.
package stubs;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class StubGeocoder {

	/**
	 * Always true here, whereas the platform's isPresent reports whether a geocoding backend is
	 * installed on the device.
	 */
	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
		List<Address> found = new ArrayList<>();
		String text = locationName.toLowerCase(Locale.ROOT);
		for (String line : Files.readAllLines(PredatorServer.DATA.resolve("places.txt"))) {
			String[] place = line.split(";");
			if (line.startsWith("#") || found.size() >= maxResults
					|| !(text.contains(place[0].toLowerCase(Locale.ROOT)) || text.contains(place[1])))
				continue;
			Address address = new Address(Locale.US);
			address.setLocality(place[0]);
			address.setPostalCode(place[1]);
			address.setLatitude(Double.parseDouble(place[2]));
			address.setLongitude(Double.parseDouble(place[3]));
			found.add(address);
		}
		return found;
	}
}
