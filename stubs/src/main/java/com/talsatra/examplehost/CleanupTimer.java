// The example host's part for the folder cleanup tasks (CleanupFolderTimerTask beans), as the host platform
// does it: each enabled task runs on a timer every getCleanupPeriodMs() milliseconds; the runCleanup command
// runs them once now and prints the ids of the documents that went from the document-extraction folder.
package com.talsatra.examplehost;

import com.appiancorp.common.config.LegacyServiceProvider;
import com.appiancorp.content.CleanupFolderTimerTask;
import com.appiancorp.suiteapi.common.Constants;
import com.appiancorp.suiteapi.content.Content;
import com.appiancorp.suiteapi.content.ContentFilter;
import com.appiancorp.suiteapi.content.ContentService;
import com.google.gson.Gson;
import com.talsatra.documentunderstanding.common.DocumentExtractionFolder;

import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TreeSet;
import java.util.stream.Collectors;
import org.springframework.context.ApplicationContext;

public final class CleanupTimer {
  private CleanupTimer() {
  }

  static void start(ApplicationContext context) {
    schedule(context.getBeansOfType(CleanupFolderTimerTask.class).values());
  }

  /** Schedules the enabled tasks, the first run one period from now, on a daemon timer, which it gives. */
  public static Timer schedule(Collection<? extends CleanupFolderTimerTask> tasks) {
    Timer timer = new Timer("folder-cleanup", true);
    tasks.stream().filter(CleanupFolderTimerTask::enabled)
        .forEach(task -> timer.scheduleAtFixedRate(task, task.getCleanupPeriodMs(), task.getCleanupPeriodMs()));
    return timer;
  }

  static String runNow(ApplicationContext context) throws Exception {
    Set<Long> documents = documents(context);
    context.getBeansOfType(CleanupFolderTimerTask.class).values().stream().filter(CleanupFolderTimerTask::enabled)
        .forEach(CleanupFolderTimerTask::run);
    documents.removeAll(documents(context));
    return new Gson().toJson(documents);
  }

  private static Set<Long> documents(ApplicationContext context) throws Exception {
    Optional<Long> folder = context.getBean(DocumentExtractionFolder.class).getIdIfExists();
    if (folder.isEmpty()) {
      return new TreeSet<>();
    }
    ContentService contentService = context.getBean(LegacyServiceProvider.class).getContentService();
    Content[] children = (Content[]) contentService.getChildrenPaging(folder.get(), ContentFilter.DOCUMENTS, 0, 0,
        Integer.MAX_VALUE, null, Constants.SORT_ORDER_ASCENDING).getResults();
    return Arrays.stream(children).map(Content::getId).collect(Collectors.toCollection(TreeSet::new));
  }
}
