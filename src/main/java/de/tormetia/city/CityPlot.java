package de.tormetia.city;

import java.util.UUID;

/** A rectangular plot inside a city; a row of {@code city_plots}. */
public class CityPlot {

    /** Use of a plot; stored as {@code city_plots.plot_type} (schema default 'residential'). */
    public enum PlotType {
        RESIDENTIAL
    }

    /**
     * Not final: stays 0 until setId is called, so a plot that has just been built has no usable
     * id yet.
     */
    private int id;
    private final int cityId;
    private final int minX;
    private final int minZ;
    private final int maxX;
    private final int maxZ;
    /**
     * Null means unowned, which is the state isOwned reports.
     */
    private UUID ownerUuid;
    private PlotType plotType = PlotType.RESIDENTIAL;
    private double price;

    /**
     * The bounds are stored as given. isInside only matches anything when minX <= maxX and minZ <=
     * maxZ.
     */
    public CityPlot(int cityId, int minX, int minZ, int maxX, int maxZ) {
        this.cityId = cityId;
        this.minX = minX;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxZ = maxZ;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getMinX() { return minX; }
    public int getMinZ() { return minZ; }
    public int getMaxX() { return maxX; }
    public int getMaxZ() { return maxZ; }
    public UUID getOwnerUuid() { return ownerUuid; }
    public void setOwnerUuid(UUID ownerUuid) { this.ownerUuid = ownerUuid; }
    public boolean isOwned() { return ownerUuid != null; }
    public PlotType getPlotType() { return plotType; }
    public void setPlotType(PlotType plotType) { this.plotType = plotType; }
    public double getPrice() { return price; }
    public void setPrice(double price) { this.price = price; }

    /** Whether the block column x/z lies on this plot (bounds inclusive). */
    public boolean isInside(int x, int z) {
        // Both edges count. A plot from 0 to 15 on x contains x = 15 but not x = 16, so it is 16
        // columns wide.
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }
}
