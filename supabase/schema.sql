-- The expenses table as the app uses it. Row-level security gives each signed-in user only the
-- rows that they own; user_id defaults to the caller, so inserts need not send it.
create table public.expenses (
  id uuid primary key default gen_random_uuid(),
  user_id uuid not null default auth.uid() references auth.users (id) on delete cascade,
  amount numeric not null,
  category text not null,
  note text,
  spent_at timestamptz not null
);

alter table public.expenses enable row level security;

create policy "Users manage their own expenses" on public.expenses
  for all using (auth.uid() = user_id) with check (auth.uid() = user_id);
