/*
 * Serves the admin reads of process step logs: a filtered, paged list, a single log's cache,
 * exception details or debug log, and a failure summary over a date range. The list and failure
 * reads go through CustomProcessStepLogRepository and receive the user id. The three single-log
 * reads load a projection by step log id from ProcessStepLogRepository, then check that the user
 * has VIEW on the owning process, then copy the projection into a response record.
 */
package at.lorrorix.flowy.admin.features.process_step_log;

import at.lorrorix.flowy.admin.features.process_step_log.models.ProcessStepFailure;
import at.lorrorix.flowy.admin.features.process_step_log.models.ProcessStepLog;
import at.lorrorix.flowy.admin.features.process_step_log.models.ProcessStepLogCache;
import at.lorrorix.flowy.admin.features.process_step_log.models.ProcessStepLogDebugLog;
import at.lorrorix.flowy.admin.features.process_step_log.models.ProcessStepLogException;
import at.lorrorix.flowy.admin.features.process_step_log.requests.ProcessStepLogSearchRequest;
import at.lorrorix.flowy.admin.features.process_step_log.requests.StrictSearchByDateRequest;
import at.lorrorix.flowy.admin.features.resource.services.PageRequestService;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.process_step_log.ProcessStepLogRepository;
import at.lorrorix.flowy.core.process_step_log.projections.ProcessStepLogCacheProj;
import at.lorrorix.flowy.core.process_step_log.projections.ProcessStepLogDebugLogProj;
import at.lorrorix.flowy.core.process_step_log.projections.ProcessStepLogExceptionProj;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
class ProcessStepLogService {

  private final ResourceRoleService resourceRoleService;
  private final ProcessStepLogRepository processStepLogRepository;
  private final CustomProcessStepLogRepository customProcessStepLogRepository;
  private final PageRequestService pageRequestService;

  /**
   * Checks the requested order field against ProcessStepLog before any query runs, so an invalid
   * sort column fails early. Then find and count run as two separate calls with the same user and
   * request. The count becomes the total in PageResponse, next to the page and size taken from the
   * request.
   */
  PageResponse<ProcessStepLog> list(final ProcessStepLogSearchRequest request, final long userId) {
    pageRequestService.validationOrderField(ProcessStepLog.class, request);
    final List<ProcessStepLog> items = customProcessStepLogRepository.find(userId, request);
    final long count = customProcessStepLogRepository.count(userId, request);
    return new PageResponse<>(request.getPage(), request.getSize(), count, items);
  }

  ProcessStepLogCache getCache(final long processStepLogId, final long userId) {
    final ProcessStepLogCacheProj processStepLogCache =
        processStepLogRepository
            .findCacheById(processStepLogId)
            .orElseThrow(() -> getNotFoundException(processStepLogId));
    // The permission check needs the process id, and only the projection holds it, so the check
    // can only run after the lookup. A missing id therefore gives not-found to every caller,
    // whatever their rights.
    checkPermission(userId, processStepLogCache.getProcessId());

    return new ProcessStepLogCache(processStepLogCache.getCache());
  }

  ProcessStepLogException getException(final long processStepLogId, final long userId) {
    final ProcessStepLogExceptionProj processStepLogException =
        processStepLogRepository
            .findStackTraceById(processStepLogId)
            .orElseThrow(() -> getNotFoundException(processStepLogId));
    // Same order as getCache: the lookup, with its not-found error, runs before the VIEW check on
    // the owning process.
    checkPermission(userId, processStepLogException.getProcessId());

    return new ProcessStepLogException(
        processStepLogException.getExceptionMessage(),
        processStepLogException.getExceptionStackTrace(),
        processStepLogException.getExceptionName());
  }

  ProcessStepLogDebugLog getDebugLog(final long processStepLogId, final long userId) {
    final ProcessStepLogDebugLogProj processStepLogDebugLog =
        processStepLogRepository
            .findDebugLogById(processStepLogId)
            .orElseThrow(() -> getNotFoundException(processStepLogId));
    checkPermission(userId, processStepLogDebugLog.getProcessId());

    return new ProcessStepLogDebugLog(processStepLogDebugLog.getDebugLog());
  }

  PageResponse<ProcessStepFailure> getFailures(
      final StrictSearchByDateRequest searchByDateRequest, final long userId) {
    final List<ProcessStepFailure> items =
        customProcessStepLogRepository.findFailures(
            userId, searchByDateRequest.getDateFrom(), searchByDateRequest.getDateTill());
    // Returns every row in one page: page 1, with size and total both set to the row count. For
    // example, 7 failures give page 1, size 7, total 7, and no failures give size 0, total 0. The
    // paging fields of the request are not read.
    return new PageResponse<>(1, items.size(), items.size(), items);
  }

  /**
   * Callers pass the owning process id taken from a projection. It is checked as a PROCESS
   * resource for VIEW, and what a denial does is decided inside ResourceRoleService.
   */
  private void checkPermission(final long userId, final long processStepLogId) {
    resourceRoleService.checkPermission(
        userId, processStepLogId, ResourceType.PROCESS, PermissionType.VIEW);
  }

  /**
   * Builds the error rather than throwing it, so it can act as the orElseThrow supplier. The
   * message embeds the requested id, e.g. "Process step log #42 was not found".
   */
  private HttpNotFoundException getNotFoundException(final long processStepLogId) {
    return new HttpNotFoundException(
        String.format("Process step log #%s was not found", processStepLogId));
  }
}
