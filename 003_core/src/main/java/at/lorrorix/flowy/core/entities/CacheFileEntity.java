/*
 * Row of the cache_file table holding a file's bytes, name and content type, a process step log id
 * kept as a plain Long, and a link to its process through process_id that is loaded only when
 * accessed.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "cache_file")
public class CacheFileEntity extends CreatableEntity {

    private String name;

    private byte[] file;

    private String contentType;

    private Long processStepLogId;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "process_id")
    private ProcessEntity process;

}
