/*
 * Singleton that keeps pending requests in a stack of queues, each filled to 20 before a new one
 * is pushed. A map from URL key to queue position rejects duplicate URLs. Both enqueue and dequeue
 * are synchronized on the instance.
 */
package com.bytedance.news.preload.cache;

import com.bytedance.news.preload.cache.api.Key;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;

// 队列，每个队列存20个，需要入队时：
// 1. 需要入队的request不存在 在每一个队列；
// 2. 以有队列末尾有空缺，队列未满20个，入队，否则另起一个队列入队
class QueueManager {
  /**
   * Key is the request's URL key; the value is the position it got in its queue, used in log
   * lines.
   */
  private Map<Key, Integer> indexMap;
  private Stack<Queue<BaseRequest>> queues;
  /**
   * Next position in the top queue; once it passes 20, a new queue is started.
   */
  private int counter = 1;

  private static class InstanceHolder {
    private static final QueueManager INSTANCE = new QueueManager();
  }

  static QueueManager getInstance() {
    return InstanceHolder.INSTANCE;
  }

  private QueueManager() {
    this.indexMap = new HashMap<>();
    this.queues = new Stack<>();
    this.queues.add(new LinkedList<BaseRequest>());
  }

  synchronized void enqueue(BaseRequest request) {
    UrlCacheKey key = new UrlCacheKey(request.getSourceUrl());
    if (indexMap.containsKey(key)) {
      CacheUtils.logDebug("QueueManager", "等待队列中已经有URL为：" + request.getSourceUrl() + "的任务了");
      return;
    }

    // Example: the 21st request finds counter at 21, so it starts a new queue at position 1 and
    // leaves counter at 2.
    if (counter <= 20) {
      Queue<BaseRequest> queue = queues.peek();
      queue.offer(request);
      indexMap.put(key, counter++);
      logQueueEvent("入队", key);
    } else {
      counter = 1;
      Queue<BaseRequest> newQueue = new LinkedList<>();
      newQueue.offer(request);
      queues.push(newQueue);
      indexMap.put(key, counter++);
      logQueueEvent("入队", key);
    }
  }

  synchronized BaseRequest dequeue() {
    // Only the top, newest queue is read, so requests in older queues wait until every queue above
    // them is empty.
    Queue<BaseRequest> currentQueue = queues.peek();
    BaseRequest baseRequest = currentQueue.poll();
    if (baseRequest != null) {
      UrlCacheKey removedKey = new UrlCacheKey(baseRequest.getSourceUrl());
      logQueueEvent("出队", removedKey);
      indexMap.remove(removedKey);
    }
    // The bottom queue is never popped, so peek always has a queue to return.
    if (currentQueue.size() == 0 && queues.size() != 1) {
      queues.pop();
    }
    logRemainingCount();
    // Reset from the size of the queue now on top, which enqueue fills next.
    counter = queues.peek().size() + 1;
    return baseRequest;
  }

  private void logQueueEvent(String event, Key key) {
    CacheUtils.logDebug("QueueManager", event + "-> 队列 " + queues.size() + "，第 " + indexMap.get(key) + " 个元素");
  }

  private void logRemainingCount() {
    int sum = 0;
    for (Queue<BaseRequest> q : queues) {
      sum += q.size();
    }
    CacheUtils.logDebug("QueueManager", "剩余任务个数：" + sum);
  }
}
