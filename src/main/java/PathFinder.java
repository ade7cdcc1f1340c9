/*
 * Finds a shortest four-way route between map cells with A*: setMap supplies the grid, setGoal
 * fixes the target cell from pixel coordinates, and findPath starts from a pixel position.
 * findPath keeps taking the open node with the lowest total cost and stops when that node is the
 * goal; otherwise it hands the node to expand, which tries its neighbours through relax and then
 * moves it to the closed list. Both lists are instance state that only setMap and setGoal empty.
 * Every step costs 1, and cells outside the grid or with map attribute 1 are never entered.
 */
import java.util.Vector;

/**
 * A* over the map cells. In each LinkedNode, pathCost is g, estimate h, totalCost f, and parent
 * points back to the node it was reached from.
 */
public final class PathFinder {
    /**
     * Copied from the map in setMap and used only as the bounds that isWalkable checks.
     */
    private int rowCount = 0;
    private int columnCount = 0;
    private TileMap map;
    private int goalRow;
    private int goalCol;
    /**
     * Nodes already expanded; relax ignores any cell that has a node here.
     */
    public Vector closedList = new Vector();
//走过的格子
    public Vector openList = new Vector();
//待判断的格子，用来判断下一步要走哪一格
    
    public PathFinder() {
    }
    
    /**
     * Empties both lists so that a search on the new map never meets nodes from the previous one.
     */
    public final void setMap(TileMap tileMap) {
        this.map = tileMap;
        this.rowCount = tileMap.rows;
        this.columnCount = tileMap.columns;
        this.closedList.removeAllElements();
        this.openList.removeAllElements();
    }
    //地图格子的行数
    
    private int toRow(int y) {
        // Integer division maps a pixel to its cell: y 47 with cellHeight 16 gives row 2.
        return y / this.map.cellHeight;
    }
    //地图格子的列数
    
    private int toCol(int x) {
        return x / this.map.cellWidth;
    }
    //根据格子的属性判断是否可以行走
    
    private boolean isWalkable(int row, int column) {
        // Bounds are checked first so that attributeAt only sees cells inside the grid.
        if(column < 0 || column >= this.columnCount)
            return false;
        if(row < 0 || row >= this.rowCount)
            return false;
        int attribute = this.map.attributeAt(row, column);
        // Only attribute 1 blocks; every other value, including 0, counts as walkable.
        if(attribute != 1)
            return true;
        else
            return false;
    }
    
    /**
     * Stored as a cell, so any pixel in the same cell gives the same goal; heuristic reads these
     * fields, so they must be set before findPath.
     */
    public final void setGoal(int x, int y) {
        this.goalRow = toRow(y);
        this.goalCol = toCol(x);
        this.closedList.removeAllElements();
        this.openList.removeAllElements();
    }
    
    /**
     * Gives the step from parent into node: 1 is row +1, 2 is row -1, 3 is column +1, and 4 is
     * column -1.
     */
    private static int directionFrom(LinkedNode node, LinkedNode parent) {

        // Assumes the two nodes are adjacent; two nodes in the same cell also fall through to 4.
        if(parent.row == node.row) {
            if(parent.column < node.column)
                return 3;
            else
                return 4;
        }
        else 
            if(parent.row < node.row)
                return 1;
            else
                return 2;
    }
    
    /**
     * Returns null when the goal cannot be reached. Otherwise it returns g + 1 entries: entries
     * 1..g are steps listed from the goal back toward the start, and entry 0 repeats entry 1. A
     * 3-step path gives 4 entries, and a start in the goal cell gives the single entry 0.
     */
    public final int[] findPath(int x, int y) {
        LinkedNode current = null;
        long startTime = System.currentTimeMillis();
        // The start node has no parent, which is what stops the backtracking loop below.
        LinkedNode startNode = new LinkedNode();
        startNode.row = toRow(y);
        startNode.column = toCol(x);
        startNode.pathCost = 0;
        startNode.estimate = heuristic(startNode.row, startNode.column); //heuristic估价--H
        startNode.totalCost = startNode.pathCost + startNode.estimate; //G + H
        // Added without clearing the lists first, so a fresh search needs setGoal or setMap
        // beforehand.
        this.openList.addElement(startNode);
        
        // pollCheapest does not remove the node; expand does that at its end. A null result means
        // the open list is empty and the goal is unreachable.
        while((current = this.pollCheapest()) != null) {
            // 如果当前节点就是目的地,退出
            if(current.row == this.goalRow && current.column == this.goalCol) {
                long elapsed = System.currentTimeMillis() - startTime;
                System.out.println("XXXXXXXX： " + elapsed);
                // pathCost equals the number of parent links, because each relax adds exactly 1,
                // so the loop writes indices 1..pathCost and never runs past the end.
                int[] result = new int[current.pathCost + 1];
                int dir = 1;
                for(LinkedNode node = current; node.parent != null; node = node.parent) { //直接从目标的最后往第一格跑
                    System.out.println("row: " + node.row + "    col: " + node.column);
                    result[dir++] = directionFrom(node, node.parent);
                }
                // When the start is the goal, the array has length 1, the loop never runs, and
                // entry 0 stays 0.
                if(result.length > 1)
                    result[0] = result[1]; //第0项复制第1项的方向
                return result;
            }
            
            // 搜索所有相邻格子
            this.expand(current);
        }
        
        return null;
    }
    //分别对四个方向进行处理，顺序随机打乱
    private static byte[] directions = {0, 1, 2, 3};
    

    
    private void expand(LinkedNode current) {
        // Swaps a random entry into slot 0, which changes the order in which neighbours are added.
        // pollCheapest breaks ties by list order, so equal-length routes can differ between runs.
        int random = Draw.randomInt(4);
        byte directionTemp = directions[random];
        directions[random] = directions[0];
        directions[0] = directionTemp;
        
        for(int dirIndex = 0; dirIndex < directions.length; dirIndex++) {
            int row, col;
            switch(directions[dirIndex]) {
                case 0 :
                    if(this.isWalkable(row = current.row - 1, col = current.column)) {
                        this.relax(current, row, col);
                    }
                    break;
                case 1 :
                    if(this.isWalkable(row = current.row + 1, col = current.column)) {
                        this.relax(current, row, col);
                    }
                    break;
                case 2 :
                    if(this.isWalkable(row = current.row, col = current.column - 1)) {
                        this.relax(current, row, col);
                    }
                    break;
                case 3 :
                    if(this.isWalkable(row = current.row, col = current.column + 1)) {
                        this.relax(current, row, col);
                    }
                    break;
            }
        }
        
        // Closed only after all its neighbours are relaxed; from now on relax skips this cell.
        this.closedList.addElement(current);

        // 如果该格已经在open表中，将其移除
        for(int i = 0; i < this.openList.size(); i++) {
            if(((LinkedNode) this.openList.elementAt(i)).row == current.row && ((LinkedNode) this.openList.elementAt(i)).column == current.column) {
                this.openList.removeElementAt(i);
                break;
            }
        }
    } 
    
    private void relax(LinkedNode current, int row, int column) {
        LinkedNode neighbor = null;
        // Every move costs 1, so g is the number of steps from the start.
        int cost = current.pathCost + 1;
        if(!this.isClosed(row, column)) {
            // 如果该格已经在open表中，如果新的'g'值小于该格的值，则更新
            if((neighbor = this.findOpen(row, column)) != null) {
                // Only a strictly cheaper route replaces the parent. The estimate is kept because
                // it depends on the cell alone.
                if(cost < neighbor.pathCost) {
                    neighbor.parent = current;
                    neighbor.pathCost = cost;
                    neighbor.totalCost = cost + neighbor.estimate;
                }
            } else {
                // 该格不在open表中，直接添加
                neighbor = new LinkedNode();
                neighbor.parent = current;
                neighbor.pathCost = cost;
                neighbor.estimate = this.heuristic(row, column);
                neighbor.totalCost = neighbor.pathCost + neighbor.estimate;
                neighbor.row = row;
                neighbor.column = column;
                this.openList.addElement(neighbor);
            }
        }
    }
    
    /**
     * Linear scan returning the first match; relax keeps at most one open node per cell.
     */
    private LinkedNode findOpen(int row, int column) {
        LinkedNode found = null;

        for(int i = 0; i < this.openList.size(); i++) {
            if(((LinkedNode) this.openList.elementAt(i)).row == row && ((LinkedNode) this.openList.elementAt(i)).column == column) {
                found = (LinkedNode) this.openList.elementAt(i);
                return found;
            }
        }
        
        return null;
    }
    
    private boolean isClosed(int row, int column) {
        for(int i = 0; i < this.closedList.size(); i++) {
            if(((LinkedNode) this.closedList.elementAt(i)).row == row && ((LinkedNode) this.closedList.elementAt(i)).column == column) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * The strict < means that among equal totalCost values the earliest-added node wins. Nodes
     * whose cost is at or above the starting minimum are never picked.
     */
    private LinkedNode pollCheapest() {
        LinkedNode cheapest = null;
        int minCost = 999999999;
        
        for(int i = 0; i < this.openList.size(); i++) {
            if(((LinkedNode) this.openList.elementAt(i)).totalCost < minCost) {
                minCost = ((LinkedNode) this.openList.elementAt(i)).totalCost;
                cheapest = (LinkedNode) this.openList.elementAt(i);
            } // 节点上记录的f值最小 totalCost就最小
        }
        
        return cheapest;
    }
    //return Manhattan Distance
    
    private int heuristic(int row, int col) {
        // Example: goal (5, 2) from cell (1, 4) gives 4 + 2 = 6. On a four-way grid with unit
        // steps this never exceeds the real step count, so the first time the goal is polled its
        // cost is minimal.
        return Math.abs(this.goalRow - row) + Math.abs(this.goalCol - col);
    }
}
