# --- !Ups

CREATE TABLE jobs (
    id BIGSERIAL PRIMARY KEY,
    nom VARCHAR,
    description VARCHAR,
    planification VARCHAR,
    login VARCHAR,
    parametres TEXT,
    job_type VARCHAR
);

CREATE TABLE jobs_execution (
    id BIGSERIAL PRIMARY KEY,
    execution_timestamp TIMESTAMP NOT NULL,
    duration BIGINT,
    statut BOOLEAN,
    job_id BIGINT NOT NULL
);

CREATE TABLE jobs_journal (
    id BIGSERIAL PRIMARY KEY,
    commentaire VARCHAR NOT NULL,
    valeur TEXT NOT NULL,
    execution_timestamp TIMESTAMP NOT NULL,
    station VARCHAR NOT NULL,
    job_execution_id BIGINT NOT NULL
);

# --- !Downs

DROP TABLE jobs_journal;
DROP TABLE jobs_execution;
DROP TABLE jobs;
