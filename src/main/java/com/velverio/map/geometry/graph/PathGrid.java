/*
 * Grid of nodes keyed by cell position, with a directed graph over them used for neighbour lookups
 * and path searches. Nodes go into a sparse array keyed by y * width + x, and addNodeEnd then
 * creates a graph whose vertices are the array's positions, sorted by key. Edges are added with
 * connect, and each search turns keys into positions, walks the graph, and maps positions back to
 * stored nodes. The node set must be complete before addNodeEnd, because adding a key later shifts
 * positions already used as vertices.
 */
package com.velverio.map.geometry.graph;

import android.util.SparseArray;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

public class PathGrid<Node> {
    
    public static interface INodeCompare<Node>{
        public boolean inRange(Node node, float x, float y, float coor);
    }
    
    public static class SearchResult<Item> implements Iterable<Item> {
        private List<Item> _nodeList;
        private boolean _hasPath;
        
        public SearchResult(){
            _nodeList = new ArrayList<Item>();
            _hasPath = false;            
        }
        
        public boolean hasPath(){ return _hasPath; }
        
        @Override
        public Iterator<Item> iterator() {
            return _nodeList.iterator();
        }

        void addNode(Item item){
            if(item != null)
                _nodeList.add(item);
        }
        
        void setHasPath(boolean hasPath){
            _hasPath = hasPath;
        }
    }
    
    private SparseArray<Node> _array; 
    private Digraph _graph;
    
    private int _size;
    private int _width;
    private int _height;
    
    public PathGrid(int width, int height) {
        _array = new SparseArray<Node>();
        _graph = null;
        
        _width = width;
        _height = height;
    }
    
    /**
     * Row-major key: with width 10, cell (3, 2) gives 23, and getX and getY recover 3 and 2; the
     * round trip holds only for 0 <= x < width.
     */
    public int getKey(int x, int y){
        return _width * y + x;
    }
    
    /**
     * Turns a position in the key-sorted array back into its key, the inverse of the indexOfKey
     * lookups below.
     */
    public int getKey(int index){
        return _array.keyAt(index);
    }
    
    public int getX(int key){ return key % _width; }
    
    public int getY(int key){ return key / _width; }
    
    public Node get(int x, int y){
        return _array.get(getKey(x, y));
    }
    
    public Node get(int key){
        return _array.get(key);
    }
    
    public void put(int x, int y, Node node){
        _array.put(getKey(x, y), node);
    }
    
    public void put(int key, Node node){
        _array.put(key, node);
    }

    public void addNode(int x, int y, Node node) {
        put(x, y, node);
    }

    public void addNodeEnd() {
        _size = _array.size();
        // The vertex count is fixed here to the number of stored nodes.
        _graph = new Graph(_size);
    }
        
    // 在圖上建立兩個節點的關係(連線) 必須在實體資料建立完成後且addNodeEnd之後才呼叫
    public void connect(int x1, int y1, int x2, int y2){
        int key1 = getKey(x1, y1);
        int key2 = getKey(x2, y2);
        
        // indexOfKey gives a negative value for a cell that holds no node.
        int index1 = _array.indexOfKey(key1);
        int index2 = _array.indexOfKey(key2);
        
        _graph.addEdge(index1, index2);
    }
    
    // 判斷兩個節點是否連通
    public boolean isConnect(int x1, int y1, int x2, int y2){
        int key1 = getKey(x1, y1);
        int key2 = getKey(x2, y2);
        
        int index1 = _array.indexOfKey(key1);
        int index2 = _array.indexOfKey(key2);
        
        return _graph.isConnect(index1, index2);
    }
    
    // 找到在範圍內存在的節點
    public int findNearPoint(float x, float y, float coor, INodeCompare<Node> inc){
        // Scans nodes in ascending key order and returns the key of the first one the comparator
        // accepts, or -1 when none is accepted; the closest match is not sought.
        int size = _array.size();
        for(int i = 0 ; i < size ; i++){
            int key = _array.keyAt(i);
            Node node = _array.get(key);
            
            if(inc.inRange(node, x, y, coor)){
                return key;
            }
        }
        
        return -1;
    }
    
    // 搜尋最鄰近的節點
    public SearchResult<Node> adjPoints(int key){
        SearchResult<Node> ret = new SearchResult<Node>();
        // Collects the nodes at the heads of this node's outgoing edges, in the graph's adjacency
        // order.
        int index = _array.indexOfKey(key);
        
        for(int i : _graph.adj(index)){
            int adjKey = _array.keyAt(i);
            ret.addNode(_array.get(adjKey));
        }
        
        return ret;
    }
    
    // 廣度優先遍歷，用於尋找最短路徑
    public SearchResult<Node> searchPathBF(int startKey, int endKey){
        Queue<Integer> queue = new ArrayDeque<Integer>();
        // Both arrays are indexed by vertex position; edgeTo[w] records the vertex from which w
        // was first reached.
        boolean[] marked = new boolean[_size];  // 是否以走過
        int[] edgeTo = new int[_size];          // 路徑
        
        int start = _array.indexOfKey(startKey);
        int end = _array.indexOfKey(endKey);
        
        marked[start] = true;
        
        queue.add(start);
        // Visits every vertex reachable from start instead of stopping at end, so edgeTo holds a
        // breadth-first tree whose branch to end uses the fewest edges.
        while(!queue.isEmpty()){
            int v = queue.remove();
            for(int w : _graph.adj(v)){
                if(!marked[w]){
                    edgeTo[w] = v;
                    marked[w] = true;
                    queue.add(w);
                }
            }
        }
        
        boolean hasPath = marked[end];
        SearchResult<Node> ret = new SearchResult<Node>();
        ret.setHasPath(hasPath);
        if(hasPath){
            // Follows edgeTo back from end, so the result lists end first and start last; when
            // start equals end it holds only that node.
            int x = end;
            while(x != start){
                int key = _array.keyAt(x);
                ret.addNode(_array.get(key));
                x = edgeTo[x];
            }
            int key = _array.keyAt(start);
            ret.addNode(_array.get(key));
        }
        
        return ret;        
    }
    
    public SearchResult<Node> searchPathDF(int startKey, int endKey){
        boolean[] marked = new boolean[_size];  // 是否以走過
        int[] edgeTo = new int[_size];          // 路徑
        
        int start = _array.indexOfKey(startKey);
        int end = _array.indexOfKey(endKey);
        
        // Depth-first marking: any path found back from end is valid but not necessarily the
        // shortest.
        _dfs(start, marked, edgeTo);
        boolean hasPath = marked[end];
        SearchResult<Node> ret = new SearchResult<Node>();
        ret.setHasPath(hasPath);
        if (hasPath) {
            int x = end;
            while (x != start) {
                int key = _array.keyAt(x);
                ret.addNode(_array.get(key));
                x = edgeTo[x];
            }
            int key = _array.keyAt(start);
            ret.addNode(_array.get(key));            
        }
        
        return ret;        
    }
    
    /**
     * The parameter named end is the vertex being visited; the recursion nests one level for each
     * newly reached vertex along a chain.
     */
    private void _dfs(int end, boolean[] marked, int[] edgeTo){
        marked[end] = true;
        for(int w : _graph.adj(end)){
            if (!marked[w]){
                edgeTo[w] = end;
                _dfs(w, marked, edgeTo);
            }
        }        
    }
}
