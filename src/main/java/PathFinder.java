/**
 * Finds a path on a tile grid where each tile is numbered y*width + x. configure sizes the static
 * per-tile arrays to the map and stores the tile flag bytes. findPath resets those arrays and
 * expands tiles outward from the start. It keeps the open set as a doubly linked list in
 * prev_open/next_open, sorted by gScore + hScore, so open_head is always the next tile to expand.
 * On reaching the end, the parent chain is copied into sol for the getPath queries. The arrays are
 * static and shared by all instances, so configure must run before findPath.
 */
final class PathFinder {
	
		/**
		 * Pairs of dx, dy: index i uses entries 2i and 2i+1. The first four indices double as
		 * facing values 0 N, 1 S, 2 W, 3 E.
		 */
		private static int [] directions = { /*N*/ 0, -1,  /*S*/ 0,  1,  /*W*/ -1,  0,  /*E*/ 1, 0,   /*NW*/ -1, -1,  /*NE*/ 1, -1, /*SW*/ -1,  1,  /*SE*/ 1, 1 };
		
		/**
		 * Tile numbers are cast to short, so width*height must be at most 32768.
		 */
		private static int maxNodes = 1000;
		private static short [] parents;
	    private static short [] gScore;
	    private static short [] hScore;
	    private static short [] next_open;
	    private static short [] prev_open;
	    private int straightLineCost, diagonalLineCost, turnCost, numDirections, width, height, unpassable, avoid;     	
	    private byte [] tileFlags;
	    private short [] sol;
	    private int sol_len, open_head;                     
	     
	    public PathFinder () {
	    }
	     
	    public final void configure (int width, int height, byte [] tileFlags,
           int straightlineCost, int diagonalLineCost, int turnCost, int numDirections,
           int unpassable, int avoid) {
   
   		PathFinder. maxNodes = width*height;
   		this.width = width;
	        this.height = height;
	        this.tileFlags = tileFlags;
	        this.unpassable = unpassable;
	        this.avoid = avoid;                           
	         
	        // Straight steps cost 10, turns cost 0 and all eight directions are searched, so
	        // diagonalLineCost is weighed against a straight cost of 10.
	        straightLineCost = 10;
	         this.diagonalLineCost = diagonalLineCost;
	         this.turnCost = 0;
	         this.numDirections = 8;     
	         
	         parents = new short [maxNodes];
	         prev_open = new short [maxNodes];
	         next_open = new short [maxNodes];
	         gScore = new short [maxNodes];
	         hScore = new short [maxNodes];
	      
	         // -1 marks an empty open list, and sol_len -1 means no path yet.
	         open_head = -1;         
	        
	         sol = new short [maxNodes]; 
	         sol_len = -1;                                    
	    }
	    
	    public final void findPath (int start_x, int start_y, int start_facing, int end_x, int end_y) {
	        
	        int facing = start_facing;
	        
	        // clear all tiles
	        for (int tile=0; tile<maxNodes; tile++) {
	            
		        parents    [tile] = -1;
		        prev_open  [tile] = -1;
		        next_open  [tile] = -1;
		        gScore [tile] = 0;
		        hScore [tile] = 0;                                
	        }
	        
	        open_head = -1;
	        
	        // clear solution array
	        for (int tile=0; tile<maxNodes; tile++) {
	            
		        sol [tile] = 0;}
	        
	        // The start tile is never on the open list, so the first removeOpen leaves the list
	        // unchanged.
	        int parent_node,
	        	curr_node = start_y*width + start_x;
	                                
	        while (curr_node != -1) {
	            
	            int x, y;
	                
	            removeOpen(curr_node);
	            
	            // The cost from the start is kept for the neighbours before closing overwrites it.
	            int curr_g = gScore [curr_node];
	            
	            // A gScore of -1 closes the tile. The neighbour scan then skips it and its parent
	            // can no longer be replaced, so the start keeps parent -1 and that ends the
	            // reconstruction chain.
	            gScore [curr_node] = -1;
	            hScore      [curr_node] = -1;  
	                                        
	            x = curr_node%width;
	            y = curr_node/width;
	                                        
	            // stop if these are the target (end) coordinates
	            if (x == end_x && y == end_y) {
	            
	                // The end tile stays in curr_node so reconstruction starts from it. A start
	                // equal to the end gives a one-tile path.
	                break; }
	            
	            for (int dir_i=0; dir_i<numDirections; dir_i++) {
	                                        
	                int lineCost;
	                                        
	                // get coordinates
	                int dir_x = directions [dir_i<<1];
	                int dir_y = directions [(dir_i<<1) +1];
	                                        
	                // penalize turns away from the current facing
	                int turn_cost = (facing == dir_i) ? 0 : turnCost;
	                                        
	                if (dir_x != 0 && dir_y != 0) { lineCost = diagonalLineCost; }
	                else                          { lineCost = straightLineCost; }
	                                        
	                // get current neighbour coordinates
	                int neigh_x = x+dir_x,
	                	neigh_y = y+dir_y;
	                                        
	                // no underrun/overrun
	                if (neigh_x >= 0 && neigh_x < width) {
	                    
		                // A neighbour inside the map implies both straight tiles beside a diagonal
		                // are inside too, so the corner test cannot index off the grid. A diagonal
		                // is refused when either of those tiles is unpassable.
		                if (neigh_y >= 0 && neigh_y < height) {
		                    
		                    // diagonal moves need both adjacent straight tiles to be passable
		                    if (dir_i < 4 || (dir_i == 4 && ((tileFlags [curr_node-1] & unpassable) == 0 && (tileFlags [curr_node-width] & unpassable) == 0))
		                     || (dir_i == 5 && ((tileFlags [curr_node+1] & unpassable) == 0 && (tileFlags [curr_node-width] & unpassable) == 0))
		                     || (dir_i == 6 && ((tileFlags [curr_node-1] & unpassable) == 0 && (tileFlags [curr_node+width] & unpassable) == 0))
		                     || (dir_i == 7 && ((tileFlags [curr_node+1] & unpassable) == 0 && (tileFlags [curr_node+width] & unpassable) == 0))) {
		                        
			                 // calc new cell id
			                 int neigh_node = neigh_y*width + neigh_x;
			                 byte cell = tileFlags [neigh_node];
			                 
		                
		                        // check if target is walkable
		                        if ((cell & unpassable) == 0) {
		                            
			                        // The tile's avoid bits are added to the step cost as a plain
			                        // number, so tiles with larger avoid values score worse.
			                        int avoid_value = cell & avoid;      
			                                                
			                        // skip tiles of the closed list
			                        if (gScore [neigh_node] != -1) {
			                              
			                            int neigh_g;
			                                          
			                            // cost from the start through the current tile
			                            neigh_g = curr_g + lineCost + turn_cost + avoid_value;
			                                                                                        
			                            int h_score,
			                        	dx = Math.abs(neigh_x - end_x),
			                        	dy = Math.abs(neigh_y - end_y);
			                        	                                
			                            // Octile distance to the end: diagonal steps cover the
			                            // shorter axis and straight steps cover the rest. For
			                            // example, dx 5 and dy 2 give 2*diagonalLineCost + 3*10.
			                            if (dx > dy) { h_score = diagonalLineCost*dy + straightLineCost*(dx - dy); }
			                            else         { h_score = diagonalLineCost*dx + straightLineCost*(dy - dx); }
			                                                                                        
			                            // add tile to open node list if it is non existent
			                            if (prev_open [neigh_node] == -1 && next_open [neigh_node] == -1 && open_head != neigh_node) {
			                                
			                                // update heuristic scores of current tile
			                                parents  [neigh_node] = (short)curr_node;
			                                // Reached only for a tile not yet open. A single open
			                                // tile has both links -1, which is why the head is
			                                // checked as well.
			                                gScore[neigh_node] = (short)neigh_g;
			                                hScore     [neigh_node] = (short)h_score;
			                                        
			                                insertOpen(neigh_node); }
			                            else {
			                                    
			                                // compare scores of tile already within open node list with new tile scores
			                                if (gScore[neigh_node] > neigh_g) {
			                                        
			                                    // update tile score since it is more 'efficent'
			                                    gScore[neigh_node] = (short)neigh_g;                                                    
			                                    parents      [neigh_node] = (short)curr_node;                                                    
			                                    // Unlinking and reinserting moves the tile to the
			                                    // place its lower score now sorts to.
			                                    removeOpen(neigh_node);
			                                    insertOpen(neigh_node); }
			                            }
			                        }
		                        }
		                    }
	                    }
	                }       
	            }
	            // The open head has the lowest gScore + hScore, so it is expanded next. A value of
	            // -1 means the list is empty and no path exists.
	            curr_node = open_head;
	                        
	            if (curr_node != -1) {
	                    
	                parent_node = parents [curr_node];
	                              
	                // Facing follows the step into the new tile. Any horizontal change sets E (3)
	                // or W (2), even on a diagonal; otherwise it is S (1) or N (0). For example, a
	                // parent at x 4 and a tile at x 5 give 3.
	                if (curr_node%width != parent_node%width) {
	                    
	                    if (curr_node%width > parent_node%width) {
	                        facing = 3; }
	                    else facing = 2; }
	                else {
	                    
	                    if (curr_node/width > parent_node/width) {
	                        facing = 1; }
	                    else facing = 0; }                             
	            }
	        }
	        
	        // get solution in reverse order
	        if (curr_node == -1) { sol_len = -1; return; }
	        
	        // sol runs from the end back to the start, so index 0 is the end tile and the start
	        // comes last.
	        sol_len = 0;
	        
	        while (curr_node != -1) {
		        sol [sol_len++] = (short)curr_node; 
		        curr_node = parents [curr_node]; }
	            
	       // sol_len ends as the last valid index. getPathLength adds one back, giving 0 when no
	       // path was found.
	       sol_len--;
	    }            
	    
	    // Queries
	    
	    public final int getPathLength () { return sol_len + 1; }
	    /**
	     * Indices run from 0 to getPathLength()-1 in end-to-start order. Each tile number splits
	     * back into x = n % width and y = n / width.
	     */
	    public final   int  getPathX (int index) { return sol [index] % width; } 
	    public final   int  getPathY (int index) { return sol [index] / width; }
	        
	    /**
	     * Keeps the list sorted ascending by gScore + hScore. The new tile goes before the first
	     * entry with a strictly larger sum, so ties stay in arrival order; if no sum is larger, it
	     * goes at the tail.
	     */
	    private void insertOpen (int neigh_node) {
	                
	        if (open_head == -1) {
	            
	            open_head = neigh_node;
	            return;
	        }      
	  
	        int f_toNeigh = gScore [neigh_node] + hScore [neigh_node];
	        int curr_node = open_head;
	        
	        while (curr_node != -1) { 
	            
	            // insertion according to f_cost
	            if (f_toNeigh < gScore [curr_node] + hScore [curr_node]) {
	                
	                if (prev_open [curr_node] == -1) {
	                    
	                    open_head = neigh_node; }
	                else next_open [prev_open [curr_node]] = (short)neigh_node;
	                        
	                prev_open [neigh_node] = prev_open [curr_node];
	                next_open [neigh_node] = (short)curr_node;
	                        
	                prev_open [curr_node] = (short)neigh_node;
	                return;
	            }
	            else {
	                      
	                // Reaching the tail without finding a larger sum appends the tile.
	                if (next_open [curr_node] == -1) {
	                        
	                    next_open [curr_node] = (short)neigh_node;
	                    prev_open [neigh_node] = (short)curr_node;
	                    return;
	                }                     
	            }
	                    
	            curr_node = next_open [curr_node]; 
	        }
	    }
	    
	    /**
	     * Unlinks a tile and clears both its links, so findPath's membership test sees it as off
	     * the list. A tile that is not on the list only has its links cleared.
	     */
	    private void removeOpen (int node) {
	                
	        if (node >= next_open.length) {				            
	            return; }
	        
	        if (next_open [node] != -1) {
	            
	            prev_open [next_open [node]] = prev_open [node]; }
	         
	        if (open_head == node) {
	            
	            open_head = next_open [node];                    
	            }
	        else {
	            
	            if (prev_open [node] != -1) {
	                
	                next_open     [prev_open [node]] = next_open [node]; }
	        }
	            
	        // remove reference from map
	        prev_open  [node] = -1;
	        next_open  [node] = -1;   
	    }
}
