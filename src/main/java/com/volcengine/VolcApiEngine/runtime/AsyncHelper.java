/*
 * Runs a list of asynchronous tasks one after another and reports one outcome to a single
 * CallApiResultHandler. The first exception passed to next, or thrown by a task, goes to the
 * handler as an error. Otherwise the value from the last task's next call is reported. Tasks are
 * added with addAsyncTask, then execute starts the chain.
 */
package com.volcengine.VolcApiEngine.runtime;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class AsyncHelper {
    public static class AsyncExecutionContext{
        private final CallApiResultHandler finallyHandler;
        private final ArrayList<AsyncExecutionTask> tasks;
        private final AsyncExecutionHandler taskHandler;

        AsyncExecutionContext(CallApiResultHandler finallyHandler){
            this.finallyHandler = finallyHandler;
            tasks = new ArrayList<>();
            // Shared by every task. A call to next means the head task has finished. With tasks A
            // and B, next(r1) from A removes A and runs B, and next(r2) from B removes B and
            // reports r2. Intermediate results are not handed to the next task.
            taskHandler = new AsyncExecutionHandler() {
                @Override
                public void next(Object result) {
                    if (result instanceof Exception){
                        AsyncExecutionContext.this.fail((Exception) result);
                    }
                    else{
                        if (tasks.isEmpty()){
                            AsyncExecutionContext.this.ok(result);
                        }
                        else{
                            tasks.remove(0);
                            AsyncExecutionContext.this.execute(result);
                        }
                    }
                }
            };
        }

        boolean hasPendingTask(){
            return !tasks.isEmpty();
        }

        /**
         * The given value is reported only when no task remains. Reflection exceptions thrown
         * synchronously by a task go straight to fail.
         */
        void execute(Object result){
            if (tasks.isEmpty()){
                ok(result);
            }
            else{
                try{
                    // A task that never calls next stalls the chain, and finallyHandler is never
                    // called.
                    tasks.get(0).execute(taskHandler);
                }catch (Exception e){
                    fail(e);
                }
            }
        }

        void addAsyncTask(AsyncExecutionTask task){
            tasks.add(task);
        }

        private void ok(Object result){
            this.finallyHandler.onResult(null, result);
        }

        private void fail(Exception e){
            this.finallyHandler.onResult(e, null);
        }
    }

    public interface AsyncExecutionHandler{
        void next(Object result);
    }

    public interface AsyncExecutionTask{
        void execute(AsyncExecutionHandler handler) throws InvocationTargetException, IllegalAccessException;
    }

    public interface CallApiResultHandler<T>{
        void onResult(Exception error, T result);
    }
}
