package net.sylerix.episode.enginectrl;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Job record: identity, options ("job-name" among them), clients, the history of stages and the
 * progress last reported by the job's node.
 */
public class PWJob
{
  int jobID;
  int groupID;
  int prio;
  int nodeID;
  int progress;
  Hashtable<String, String> properties;
  ArrayList<Integer> clients;
  /**
   * Stages are appended in the order they are reported; nothing here sorts or trims them.
   */
  ArrayList<PWJobState> history = new ArrayList<PWJobState>();

  public PWJob(int jobID, int groupID, Hashtable<String, String> properties, ArrayList<Integer> clients)
  {
    this.jobID = jobID;
    this.groupID = groupID;
    this.properties = properties;
    this.clients = clients;
  }

  public void setPrio(int prio) {
    this.prio = prio;
  }

  /**
   * The middle value is the node for the Running stage and the reason for the Stopped and Dropped
   * stages; it is kept as the entry's reason.
   */
  public void addStateWithTime(int state, int node, int time) {
    history.add(new PWJobState(time, state, node));
  }

  /**
   * A progress report also records the reporting node, replacing any node set by setNodeID.
   */
  public void setProgress(int node, int progress) {
    this.nodeID = node;
    this.progress = progress;
  }

  public void setNodeID(int nodeID) {
    this.nodeID = nodeID;
  }

  public int jobID() {
    return jobID;
  }

  /**
   * Null when the options hold no "job-name" entry.
   */
  public String name() {
    return properties.get("job-name");
  }

  public Hashtable<String, String> properties() {
    return properties;
  }

  public ArrayList<PWJobState> history() {
    return history;
  }

  public int progress() {
    return progress;
  }
}
