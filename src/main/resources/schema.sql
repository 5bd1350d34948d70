create table if not exists cloud (cloud_id int primary key, cloud_name varchar(255));
create table if not exists users (cloud_id int, user_name varchar(255), sync_policy_name varchar(255));
create table if not exists sync_policy (cloud_id int, policy_name varchar(255), no_of_days_to_purge_file int);
create table if not exists black_list_user (cloud_id int, user_name varchar(255));
create table if not exists consolidated_image (id bigint primary key, device_path varchar(1024), file_name varchar(1024));
create table if not exists file_revision (id bigint primary key, cloud_id int, user_name varchar(255),
  consolidated_image_id bigint, size bigint, last_modified_time bigint);
create table if not exists file_info (revision_id bigint, device_uuid varchar(255), file_name varchar(1024),
  user_name varchar(255), uploaded_timestamp bigint, chunk_files varchar(65535));
create table if not exists shared_file (device_path varchar(1024), file_name varchar(1024), user_name varchar(255));
create table if not exists temp_backup (cloud_id int, revision_id bigint);
create table if not exists daily_sync_overview (cloud_id int, "DAY" bigint, size double precision);
create table if not exists user_sync_overview (user_name varchar(255), size bigint);
create table if not exists sync_overview (size bigint);
create table if not exists backup_file (id bigint primary key, cloud_id int, file_path varchar(1024), deleted boolean);
