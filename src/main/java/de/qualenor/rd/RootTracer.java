/*
 * Traces roots one after another through a particle filter. For each root a model is built from
 * the configuration and image, run to completion by a Condensation loop and post-processed, and
 * its path is written back into the given Root. A shared root map has each finished root drawn
 * into it and is handed to the weight model of later automatic traces in the same batch. A shared
 * info image gathers each model's debug drawing for the overlay. setImage creates both images and
 * flush releases them.
 */
package de.qualenor.rd;

import de.qualenor.rd.condensation.Condensation;
import de.qualenor.rd.condensation.Utility;
import de.qualenor.rd.utils.ValueContainer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;
import java.util.List;

public class RootTracer implements ImageOverlay
{
    protected Configuration config;
    private BufferedImage image;
    private BufferedImage rootMap;
    private BufferedImage modelInfos;
    private TracingListener listener;
    private ValueContainer lastModelStats;

    public RootTracer(Configuration config, BufferedImage image)
    {
        setConfig(config);
        setImage(image);
    }

    /**
     * Returns both images to ImageHelper and nulls them, so the next resetRootMap or resetInfo
     * call allocates fresh ones; the last trace's stats container is cleared, not dropped.
     */
    public void flush()
    {
        ImageHelper.reposit(rootMap);
        rootMap = null;

        ImageHelper.reposit(modelInfos);
        modelInfos = null;

        if (lastModelStats != null)
        {
            lastModelStats.clear();
        }
    }

    public void setConfig(Configuration config)
    {
        this.config = config;
    }
    
    public void setImage(BufferedImage image)
    {
        this.image = image;
        resetRootMap();
        resetInfo();
    }

    /**
     * An existing map is reused and painted fully white, which erases roots from an earlier batch
     * without reallocating.
     */
    public void resetRootMap()
    {
        if (rootMap == null)
        {
            rootMap = WeightMapWeightModel.createWeightMap(image, Color.WHITE, Color.BLACK, 0.0f, 0);
        }
        else
        {
            Graphics2D g = rootMap.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, rootMap.getWidth(), rootMap.getHeight());
            g.dispose();
        }
    }

    public void resetInfo()
    {
        if (modelInfos == null)
        {
            modelInfos = ImageHelper.getImage(image.getWidth(), image.getHeight());
        }
        else
        {
            ImageHelper.clear(modelInfos);
        }
    }

    /**
     * Builds the base model starting at the root's start point; SimpleWeightModel is only a
     * default that the traceRoot variants may replace.
     */
    public RootModel createRootModel(Root r)
    {
        RootModel model = new DebugRootModel(config, image, r.start());
        model.setMotionModel(new VectorMotionModel(config));
        model.setWeightModel(new SimpleWeightModel(model));

        return model;
    }

    /**
     * Automatic end detection: tracing stops when the sample-value or sample-spread helpers judge
     * the root finished, and weights come from the shared root map.
     */
    public Root traceRoot(Root r)
    {
        RootModel model = createRootModel(r);

        model.addRootEndHelper(new SampleValueStdEndHelper(config, model.getStats()));
        model.addRootEndHelper(new SampleSpreadRootEndHelper(config, model.getStats()));
        model.setWeightModel(new WeightMapWeightModel(config, model, rootMap));

        return traceRoot(r, model);
    }

    /**
     * Ends at the given point and keeps the default SimpleWeightModel.
     */
    public Root traceRoot(Root r, Point endPoint)
    {
        RootModel model = createRootModel(r);
        model.addRootEndHelper(new DefinedPointRootEndHelper(endPoint));

        return traceRoot(r, model);
    }

    public Root traceRoot(Root r, Point endPoint, BufferedImage weightMap)
    {
        RootModel model = createRootModel(r);
        model.addRootEndHelper(new DefinedPointRootEndHelper(endPoint));
        model.setWeightModel(new WeightMapWeightModel(config, model, weightMap));
        return traceRoot(r, model);
    }

    /**
     * After the filter runs, the start point is put in front of the traced points, so r.points
     * begins at r.start(); r itself is updated and returned, keeping its identity for the caller.
     */
    public Root traceRoot(Root r, RootModel rootModel)
    {
        Condensation<RootSample> cond = new Condensation<>(rootModel);
        cond.run();

        Root root = rootModel.postProcess();

        Logging.info("Length: " + NumberFormat.getInstance().format(root.length) + "px");

        rootModel.drawInfo(modelInfos);

        root.points.add(0, r.start());
        r.points = root.points;
        r.length = root.length;

        lastModelStats = rootModel.getStats();

        return r;
    }

    /**
     * Reseeds the random source and clears the root map, then traces in list order; after each
     * trace the listener is told and the root is drawn black into the root map. The same list is
     * returned, its entries updated in place.
     */
    public List<Root> traceRoots(List<Root> roots)
    {
        Utility.init_random();
        resetRootMap();

        int count = 0;
        for (Root r : roots)
        {
            count++;

            Logging.info("Root " + count + "/" + roots.size() + ":");

            Root root = traceRoot(r);

            if (listener != null)
            {
                listener.stepComplete(count, root, lastModelStats);
            }

            WeightMapWeightModel.renderWeightMap(rootMap, null, Color.BLACK, 15.0f, 8, r);

        }

        if (listener != null)
        {
            listener.tracingComplete(roots);
        }

        return roots;
    }

    @Override
    public void renderImageOverlay(Graphics2D g)
    {
        g.drawImage(modelInfos, 0, 0, null);
    }

    public void setTracingListener(TracingListener listener)
    {
        this.listener = listener;
    }
}
