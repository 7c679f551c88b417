/*
 * Builds a Spring Data Pageable for a paged list of one model class, after checking that the
 * requested order field really is a field of that class. getPageRequest always runs
 * validationOrderField first, so an unknown field fails with a bad-request error before any Sort
 * or PageRequest is built. Validation reads field names by reflection across the class and all its
 * superclasses.
 */
package at.lorrorix.flowy.admin.features.resource.services;

import at.lorrorix.flowy.admin.annotations.OrderExclude;
import at.lorrorix.flowy.admin.requests.OrderRequest;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public final class PageRequestService {

  /*************************************| PUBLIC |****************************************/

  public Pageable getPageRequest(final Class<?> modelClass,
                                 final OrderRequest request) {

    validationOrderField(modelClass, request);

    // Sorts by the requested field and direction, then by "id" ascending, so rows with equal
    // values in the order field still come back in a fixed order from page to page.
    final Sort sort = Sort.by(new Sort.Order(
            request.getOrderDirection(),
            request.getOrderField()),
        Sort.Order.asc("id"));

    // The request page is 1-based while PageRequest.of is zero-based, so page 1 becomes index 0;
    // page 0 or a size below 1 makes PageRequest.of throw IllegalArgumentException.
    return PageRequest.of(
        request.getPage() - 1,
        request.getSize(),
        sort);
  }

  public void validationOrderField(final Class<?> modelClass,
                                   final OrderRequest request) {

    final var modelFields = new ArrayList<String>();

    var currentClass = modelClass;

    while (currentClass != null) {

      // getDeclaredFields includes private and static fields; fields marked JsonInclude or
      // OrderExclude are not accepted as order fields.
      Arrays.stream(currentClass.getDeclaredFields())
          .filter(f -> !f.isAnnotationPresent(JsonInclude.class))
          .filter(f -> !f.isAnnotationPresent(OrderExclude.class))
          .map(Field::getName)
          .forEach(modelFields::add);

      // Climbs to the superclass until Object's null parent ends the loop, so inherited fields are
      // accepted too.
      currentClass = currentClass.getSuperclass();
    }

    // Exact, case-sensitive name match; a name declared in both a subclass and a superclass
    // appears twice in the list.
    final var isValid = modelFields.stream()
        .anyMatch(f -> f.equals(request.getOrderField()));

    if (!isValid) {

      throw new HttpBadRequestException(
          String.format("Invalid order field. Only [%s] are supported",
              String.join(", ", modelFields)));
    }
  }
}
