package net.solnetix.seer.tbcontrol;

/*
 * Marks a testbed control that names topology attributes (k_os,
 * k_bandwidth, ...) in its Topology.
 */
public interface TopoAttributes
{
}
