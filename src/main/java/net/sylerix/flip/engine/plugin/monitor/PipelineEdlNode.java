/*
 * NetNode subtype, adding nothing, that PipelineEdlContext creates for each monitored path.
 */
package net.sylerix.flip.engine.plugin.monitor;

public class PipelineEdlNode extends NetNode
{
	public PipelineEdlNode(PipelineEdlContext context, String path)
	{
		super(context, path);
	}

}
