/*
 * Builds in-memory snapshots of a file tree through NodeContext factory methods, and compares
 * successive snapshots to report deleted and changed files. init builds the first tree and walks
 * it without reporting anything. Each getChanges builds a fresh tree from the same root and
 * matches children by case-insensitive path. It adds unmatched old nodes to deleted and carries
 * submit-pending state from old file nodes to new ones. A new or changed file goes into submitted
 * only once isReady passes or the context asks for immediate submission. The caller must keep the
 * returned root and call getChanges on it for the next scan.
 */
package net.sylerix.flip.engine.plugin;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Node represents either a file or directory when resolving changes.  
 *
 */
public abstract class Node {
	
    protected NodeContext context;
    protected String path;
    public long modified;
    public long size;
    /**
     * A null value marks a file and a Vector marks a directory; isParent tests only this.
     */
    protected Vector children = null;
    protected boolean submitWhenReady;  
    static final int NUMBER_OF_PASSES = 2;
    /**
     * Counts down once for each failed isReady call; a file is ready only after it reaches zero.
     */
    private int counter;
	
    public Node(NodeContext context, String path) {
        this.context = context;
        this.path = path;
        this.submitWhenReady = false;
        this.counter = NUMBER_OF_PASSES;
        // In getChanges the whole new tree is built before processNode runs, so this reset does
        // not clear a flag that updateState sets during that walk.
        context.atLeastOneFileNotReady = false;
    }
    
    public void init(long newerThan) throws IOException {
        
        addChildren(newerThan);
        // Passing a null submitted list makes updateState return at once, so the first tree is
        // taken as a baseline and nothing is reported.
        processNode(null, this, null, null);      // walk the initial tree without reporting changes
        
    }
    
    // generate a tree based on contents of a folder.
    private void addChildren(long newerThan) throws IOException {
    	
    	if (!isParent())
    		return;
    	
    	Node newNode;
    	// Only parents reach this point; a null listing leaves the directory with no children.
    	String [] fileNames = list();   
    	if (fileNames == null)
    		return;
    	
    	for (int i=0; i < fileNames.length; i++) {
    		
    		// create a newly discovered node
    		//
    		if ((newNode = context.newNode(path, fileNames[i])) == null) 
    			continue;    
    		
    		// Example: with newerThan 1000, a file modified at 900 is kept and one modified at
    		// 1200 is dropped. A later getChanges builds with 0, sees the 1200 file as new and
    		// submits it. A dropped directory's contents are not visited either.
    		if ((newerThan == 0) || (newNode.modified <= newerThan)) {		
    			
    			children.addElement(newNode); 
    			
    			// recursive into child node.
    			//
    			newNode.addChildren(newerThan);
    		} 
    	}     	
    }
    
    public Node getChanges(Vector deleted, Vector submitted) throws IOException {
        Node newRoot;
        
        context.atLeastOneFileNotReady = false;
                
        newRoot = context.newRootNode(getPath());
        if (!newRoot.exists()) 
            throw new IOException("'"+path+"' does not exist");
        
        // The fresh root copies directory status from the old root before children are added,
        // because addChildren skips nodes that are not parents.
        if (this.isParent())
            newRoot.setParent();
        newRoot.addChildren(0);
        
        processNode(this, newRoot, deleted, submitted);   
        
        context.updateFileDetected();                       // may have been reset to false in process nodes
        return newRoot;
    }
    
    // send nodes "it is ready (changed)" -> submit node
    
    private void processNode(Node oldNode, Node newNode, Vector deleted, Vector submitted) {

    	// Handle case where oldNode is null.
    	//
    	if (oldNode == null) {
    		
    		// both nodes are null
    		//
    		if (newNode == null) {
    			return;
    		}
   		
    		// new node is a parent without an old counterpart
    		//
    		else if (newNode.isParent()) {
                
                // A new directory is not itself put in submitted; only the files below it can be.
                context.debug(context.getUFMString()+"processNode: Added parent node. "+newNode.path);
                int size = newNode.children.size();
                for (int i=0; i < size; i++) {         
                	
                	// empty old node means all children trees are new as well
                	//
                    processNode(null, (Node)newNode.children.elementAt(i), deleted, submitted);
                }
    		}
    		
    		// new node is a file without an old counterpart
    		//
    		else {   		        
                context.debug(context.getUFMString()+"processNode: Added child node. "+newNode.path);
                // A null old node makes updateState treat the file as new and mark it pending.
                newNode.updateState(null, submitted);
    		}
    	}
    	
    	// Handle case where newNode is null
    	//
    	else if (newNode == null) {
    		if (oldNode.isParent()) {
    			
                int size = oldNode.children.size();     
                for (int i=0; i < size; i++) {     
                	
                	// empty new node means all remaining children trees are deleted as well
                	//
                    processNode((Node)oldNode.children.elementAt(i), null, deleted, submitted);
                }
                
                // Children are added before their directory, so deleted lists each subtree
                // depth-first, deepest entries first.
                if (deleted != null)
                    deleted.addElement(oldNode);                 
                context.debug(context.getUFMString()+"processNode: deleted parent node. "+oldNode.path);
    		}
    		else {
                if (deleted != null)
                    deleted.addElement(oldNode);                    
                context.debug(context.getUFMString()+"processNode: deleted child node. "+oldNode.path);
    		}
    	}
    	
    	// Neither Node is null
    	//
    	else {
    		
    		if (!oldNode.isParent() && !newNode.isParent()) {
    			
    			// if things are both files, then just update the state of the node.
    			//
                newNode.updateState(oldNode, submitted);    
    		}
    		else if (oldNode.isParent() && newNode.isParent()) {
    			
    			// otherwise if both are parents, then see which nodes have matches, and discard
    			// the ones that do.
    			//
                int size = newNode.children.size();
                // Removing each matched child from the old tree's vector consumes the old tree, so
                // after this loop only unmatched old children remain.
                for (int i=0; i < size; i++) {     
                    
                	Node newChild = (Node)newNode.children.elementAt(i);
                    Node oldChild = oldNode.getMatchChild(newChild);
                    
                    processNode(oldChild, newChild, deleted, submitted);
                    
                    if (oldChild != null)
                        oldNode.children.removeElement(oldChild);         // A oldChild that matches is not deleted
                }
                
                // if the deleted list is null, the remaining old nodes are not processed
                //
                if (deleted != null) {
	    			// all remaining old nodes get processed...
	    			//
                    size = oldNode.children.size();     
	                // Each of these leftover children has no counterpart in the new tree, so it is
	                // reported as deleted.
	                for (int i=0; i < size; i++) {         
	                    processNode((Node)oldNode.children.elementAt(i), null, deleted, submitted);
	                } 
                }
    		}
    		else {             // one node is a parent and the other is not
                // When a file becomes a directory or the reverse, the old subtree is reported as
                // deleted and the new one is handled as freshly added.
                processNode(oldNode, null, deleted, submitted);      // delete it
                processNode(null, newNode, deleted, submitted);      // create it
    		}
    	}
    }
    	    
    public void show() {
        if (this.isParent()) {
        	context.debug(context.getUFMString()+"show: Node directory is " + path);
            Enumeration e = children.elements();
            while (e.hasMoreElements()) {
                Node node = (Node)e.nextElement();
                node.show();
            }
        }
        else {
        	context.debug(context.getUFMString()+"show: Node file is " + path);
        }       
    }
    
    public String getPath() {
        return this.path;
    }
    
    @Override
    public boolean equals(Object o) {
    	
        if (!(o instanceof Node))
        	return false;
        
        Node node = (Node)o;
        return path.equalsIgnoreCase(node.path);          // paths compare case-insensitively
    }
    
    /**
     * Linear scan that returns the first child with an equal path, compared case-insensitively; it
     * returns null for a file or a null argument.
     */
    public Node getMatchChild(Node node) {
        
    	if (node == null)
    		return null;
    	
        if (!isParent())
        	return null;
        
        int size = children.size();
        for (int i=0; i < size; i++) {
            Node child = (Node)children.elementAt(i);
            if (child.equals(node)) 
                return child;
        }
        return null;
    }

    public boolean isParent() {
        if (children == null)
            return false;
        else
            return true;
    }
    
    public void setParent() {
        if (children == null)
            children = new Vector();   
    }
    
    private void updateState(Node oldNode, Vector submitted) {
        
        // Null only during init, where no changes are reported.
        if (submitted == null)
            return;
        
        if (oldNode == null) {
            context.debug(context.getUFMString()+"updateState: new file detected: " + this.path+" will be submitted when ready");
            setSubmitWhenReady();
        } else if (!context.submitImmediately(this)) {
            // A file that existed before inherits its pending flag and countdown, so readiness
            // carries over from scan to scan. If the context asks for immediate submission, this
            // copy is skipped and submitWhenReady stays at its constructor value of false.
            copyNodeState(oldNode);                               
            // A newer modified time or any size change counts as a change, but an older modified
            // time with the same size does not; a change restarts the countdown.
            if (modified > oldNode.modified || size != oldNode.size) {
            	if (modified > oldNode.modified) {
            		context.debug(context.getUFMString()+"updateState: existing file with new modified: " + this.path+" will be submitted when ready");
            		context.debug(context.getUFMString()+"updateState: " + this.path+" oldNode.modified = " + oldNode.modified);
            		context.debug(context.getUFMString()+"updateState: " + this.path+" modified = " + modified);
            	}
        		
        		if (size != oldNode.size) {
        			context.debug(context.getUFMString()+"updateState: existing file with new size detected: " + this.path+" will be submitted when ready");
        			context.debug(context.getUFMString()+"updateState: " + this.path+" oldNode.size = " + oldNode.size);
        			context.debug(context.getUFMString()+"updateState: " + this.path+" size = " + size);
        		}
            	
                setSubmitWhenReady();
            }
        }
        if (submitWhenReady) {
            // isReady runs first, so its counter moves on each scan even when immediate submission
            // would also apply.
            if (isReady() || context.submitImmediately(this)) {
                submitted.addElement(this);
                clearSubmitWhenReady();
                context.debug(context.getUFMString()+"updateState: " + this.path +" file is being submitted");
            } else {
                context.atLeastOneFileNotReady = true;
                context.updateFileDetected();
                context.debug(context.getUFMString()+"updateState: " + this.path +" at least one file not ready");
            }
        }
    }
    
    public void copyNodeState(Node oldNode) {
        
        this.submitWhenReady = oldNode.submitWhenReady;
        this.counter = oldNode.counter;
    }
    
    public boolean isReady() {
        if (!isAccessible()) {
            context.debug(context.getUFMString()+"isReady(): " + this.path +" node not ready because file not accessible");
            // An inaccessible file restarts the full countdown instead of continuing it.
            counter = NUMBER_OF_PASSES;
            return false;
        }
        if (modified == 0) {
            context.debug(context.getUFMString()+"isReady(): " + this.path +" node not ready because modified = 0");
            return false;
        }
        if (size == 0) {
            context.debug(context.getUFMString()+"isReady(): " + this.path +" node not ready because size = 0");
            return false;
        }
        // Example with NUMBER_OF_PASSES 2 and an unchanged file: the scan that detects it sets
        // counter 2 and isReady lowers it to 1. The next scan lowers it to 0, and the third scan
        // returns true and submits the file.
        if (counter > 0) {
            context.debug(context.getUFMString()+"isReady(): " + this.path +" node not ready because counter = " + Integer.toString(counter));
            counter--;
            return false;
        }
        context.debug(context.getUFMString()+"isReady(): " + this.path +" node is ready because counter = " + Integer.toString(counter));
        return true;
    }
    
    public void setSubmitWhenReady() {
        counter = NUMBER_OF_PASSES;
        submitWhenReady = true;
    }
    public void clearSubmitWhenReady() {
        submitWhenReady = false;
    }
    /**
     * Always true here; subclasses can override it to hold files back.
     */
    public boolean isAccessible() {
        return true;
    }
    public abstract boolean exists() throws IOException;
    public abstract String[] list() throws IOException;
    public abstract boolean isDirectory() throws IOException;
}
