package res;

import ua.in.citybus.R;

public final class ViewIds {

    public static int mapContainer = R.id.map_container;

    public static int fillLayer = R.id.fill_layer;

    public static int ringLayer = R.id.ring_layer;

}
